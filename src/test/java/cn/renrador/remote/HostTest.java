/*
 * Serves as the base for the Robolectric tests of the remote layer. Before each test it writes the
 * broker and key settings into AliyunConfig and builds an Activity. After each test it stops and
 * disposes every adapter that start() launched. Tests launch adapters through start(), which wires
 * an Events recorder as both listeners and waits until the trails channel reports connected.
 * await() is how tests wait, running the main looper's queued tasks between checks. trails() and
 * trail() build the entities that tests send.
 */
package cn.renrador.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.entity.TrailPhotoEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.remote.Aliyun.AliyunConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: an Activity, the settings pointed at this machine's broker, and listeners that
 * record what they hear.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * This is a plain TCP MQTT address on the loopback interface at port 1883; setUpHost points
     * the config at it, and TrailsChannelTest connects its own Paho clients to it.
     */
    public static final String BROKER_URL = "tcp://127.0.0.1:1883";
    protected Activity activity;
    /**
     * Holds every adapter passed to start(), in order; stopAll tears each one down after the test.
     */
    private final List<RemoteAdapter> started = new ArrayList<>();

    @Before
    public void setUpHost() {
        // The static settings are written before the test body runs, so every adapter and client
        // the test builds afterwards sees this broker and these keys.
        AliyunConfig.ACCESS_KEY = "made-up-access-key";
        AliyunConfig.SECRET_KEY = "made-up-secret-key";
        AliyunConfig.ONS_MQTT_BROKER_URL = BROKER_URL;
        // setup() drives the Activity through its create, start and resume lifecycle, which gives
        // adapters a live context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopAll() {
        for (RemoteAdapter adapter : started) {
            // Each adapter is stopped before it is disposed, in the order the test started them.
            adapter.stop();
            adapter.dispose();
        }
    }

    /** Starts the adapter and waits until its trails channel is connected. */
    protected Events start(RemoteAdapter adapter) {
        Events events = new Events();
        // Both listeners are set before start(), so the connect callbacks it triggers are
        // recorded; the await below depends on them.
        adapter.setOnRemoteConnectListener(events);
        adapter.setOnTrailsChangeListener(events);
        // The adapter is added before start(), so stopAll still cleans it up if start or the wait
        // fails.
        started.add(adapter);
        adapter.start();
        await(() -> events.contains("trailConnect true"));
        // Once connected, the adapter must also report itself as started.
        assertTrue(adapter.isStart());
        return events;
    }

    /** Runs the UI thread's posted callbacks until the condition holds, 10 s at most. */
    protected static void await(BooleanSupplier condition) {
        // The deadline is 10000 ms after the call. The condition is checked before each idle, so a
        // condition that is already true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, so callbacks handed to the UI thread from
            // other threads reach the listeners.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets network threads make progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    protected static TrailsEntity trails(long userId, int type, int page, int color, TrailEntity... trails) {
        TrailsEntity entity = new TrailsEntity();
        entity.setUserId(userId);
        entity.setTrailType(type);
        entity.setPage(page);
        entity.setColor(color);
        // List.of gives an unmodifiable list and rejects null elements; the ArrayList copy can be
        // changed. With no trails given, as for commands, the list is empty.
        entity.setTrails(new ArrayList<>(List.of(trails)));
        return entity;
    }

    /**
     * Returns the same object with its key set and keeps its static type, so a TrailPhotoEntity is
     * still one inside a trails() call.
     */
    protected static <T extends TrailEntity> T trail(T trail, String key) {
        trail.setKey(key);
        return trail;
    }

    /** Records each callback as a line, in order; one heard off the UI thread is marked so. */
    public static class Events implements RemoteAdapter.OnRemoteConnectListener, RemoteAdapter.OnTrailsChangeListener {
        /**
         * The list is synchronized because callbacks may add lines from other threads while the
         * test thread reads them.
         */
        public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

        private void add(String line) {
            // For example, "trailConnect true" heard on a network thread is stored as
            // "trailConnect true (off the UI thread)", so contains and exact list checks fail for
            // it.
            lines.add(Looper.myLooper() == Looper.getMainLooper() ? line : line + " (off the UI thread)");
        }

        /**
         * Matches whole lines by equality, not by substring.
         */
        public boolean contains(String line) {
            return lines.contains(line);
        }

        public void onTrailConnectState(boolean connected) { add("trailConnect " + connected); }
        public void onAudioConnectState(boolean connected) { add("audioConnect " + connected); }
        public void onNetworkQuality(int quality) { add("networkQuality " + quality); }
        public void onAudioQuality(int uid, int quality, short delay) { add("audioQuality uid " + uid + " quality " + quality + " delay " + delay); }
        public void onUserJoined(int uid) { add("userJoined " + uid); }
        public void onUserOffline(int uid) { add("userOffline " + uid); }
        public void onTrailConnectionLost() { add("trailConnectionLost"); }
        public void onAudioConnectionLost() { add("audioConnectionLost"); }
        public void onTrailLeaveChannel() { add("trailLeave"); }
        public void onAudioLeaveChannel() { add("audioLeave"); }

        /**
         * A whole group is recorded only by its type and sender.
         */
        public void receiveTrails(TrailsEntity trails) { add("trails type " + trails.getTrailType() + " of user " + trails.getUserId()); }
        public void receiveCommand(int page, int type, int color, long userId) { add("command page " + page + " type " + type + " color " + color + " of user " + userId); }
        public void receivePhoto(TrailPhotoEntity photo, int page) { add("photo " + photo.getKey() + " page " + page); }
        public void receiveBg(TrailPhotoEntity bg) { add("bg " + bg.getKey() + " color " + bg.getColor()); }
        /**
         * The suffix comes from getIsDown, so the down and up deliveries of one trail read
         * differently.
         */
        public void receiveTrail(TrailEntity trail, int page) { add("trail " + trail.getKey() + " color " + trail.getColor() + " page " + page + (trail.getIsDown() ? " down" : " up")); }
    }
}
