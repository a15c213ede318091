/*
 * Runs RemoteAdapters for group or peer sessions against the broker set in HostTest and asserts
 * the exact callbacks each side records. Users 5 and 9 share a group by using the same group name,
 * or share a peer session by naming each other. Each test uses its own group name so topics do not
 * mix. The exceptions are the two tests that use g-lost, the only group whose topic publish()
 * writes to.
 */
package cn.renrador.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.entity.TrailPhotoEntity;
import cn.renrador.remote.Aliyun.AliyunConfig;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

/** The trails channel through RemoteAdapter, against the local MQTT broker. */
public class TrailsChannelTest extends HostTest {
    /**
     * String.valueOf of the int 0xffff0000 gives "-65536", the same decimal that Events produces
     * when it concatenates a received color.
     */
    private static final String RED = String.valueOf(0xffff0000);

    @Test
    public void groupSessionStartsStopsAndStartsAgain() {
        RemoteAdapter adapter = new RemoteAdapter(activity, 5, "g-session");
        Events events = start(adapter);
        // A named group also connects its voice channel during start.
        assertTrue(events.contains("audioConnect true"));

        adapter.stop();
        // isStart turns false at once, while the leave callbacks arrive later through the looper.
        assertFalse(adapter.isStart());
        await(() -> events.contains("audioLeave") && events.contains("trailLeave"));

        // Cleared so the next wait sees the new connect rather than the line left from the first
        // start.
        events.lines.clear();
        adapter.start();
        await(() -> events.contains("trailConnect true"));
        assertTrue(adapter.isStart());
    }

    @Test
    public void groupTrailsReachTheOthersAndNotTheSender() {
        RemoteAdapter user5 = new RemoteAdapter(activity, 5, "g-trails");
        RemoteAdapter user9 = new RemoteAdapter(activity, 9, "g-trails");
        Events heard5 = start(user5);
        Events heard9 = start(user9);
        // Drops the connect and join lines so that only message callbacks remain for the exact
        // checks.
        heard5.lines.clear();
        heard9.lines.clear();

        user5.sendTrails(trails(5, 0, 2, 0xffff0000, trail(new TrailEntity(), "a"), trail(new TrailEntity(), "b")));
        await(() -> heard9.contains("trails type 0 of user 5"));
        // Each trail is heard twice. First a and then b arrive marked down, in send order. Then
        // both arrive marked up, in either order. Last comes one line for the whole group, for
        // five lines in all.
        assertEquals(List.of("trail a color " + RED + " page 2 down", "trail b color " + RED + " page 2 down"), heard9.lines.subList(0, 2));
        assertTrue(heard9.lines.subList(2, 4).containsAll(List.of("trail a color " + RED + " page 2 up", "trail b color " + RED + " page 2 up")));
        assertEquals(5, heard9.lines.size());

        // The sender's own command 7 is skipped; its own 250 comes back to it, after the trails
        user5.sendTrails(trails(5, 7, 2, 1));
        await(() -> heard9.contains("command page 2 type 7 color 1 of user 5"));
        user5.sendTrails(trails(5, 250, 2, 1));
        await(() -> heard5.contains("command page 2 type 250 color 1 of user 5"));
        // The sender hears neither its type 0 trails nor its command 7, only the 250.
        assertEquals(List.of("command page 2 type 250 color 1 of user 5"), heard5.lines);
    }

    @Test
    public void peerTrailsReachTheTargetAtItsSession() {
        RemoteAdapter user5 = new RemoteAdapter(activity, 5, 9L);
        RemoteAdapter user9 = new RemoteAdapter(activity, 9, 5L);
        // User 9's session is fixed at 0 before start. User 5 keeps the session it was given,
        // which the test reads back to target it.
        user9.setClientSession(0);
        Events heard5 = start(user5);
        Events heard9 = start(user9);

        user5.sendTrails(trails(5, 7, 1, 1));
        await(() -> heard9.contains("command page 1 type 7 color 1 of user 5"));

        // Addressed to user 5 at the session that user 5 reports.
        user9.sendTrails2target(trails(9, 7, 3, 1), 5, user5.getClientSession());
        await(() -> heard5.contains("command page 3 type 7 color 1 of user 9"));
    }

    @Test
    public void photoAndBackgroundArriveAsPhotos() {
        RemoteAdapter user5 = new RemoteAdapter(activity, 5, "g-photo");
        Events heard9 = startWith9(user5, "g-photo");

        user5.sendTrails(trails(5, 1, 4, 0, trail(new TrailPhotoEntity(), "photo.png")));
        await(() -> heard9.contains("trails type 1 of user 5"));
        user5.sendTrails(trails(5, 3, 4, 0xff00ff00, trail(new TrailPhotoEntity(), "bg.png")));
        await(() -> heard9.contains("trails type 3 of user 5"));
        // Type 1 gives receivePhoto with the page. Type 3 gives receiveBg carrying the group's
        // color, although the photo's own color was never set. Each comes before its group line.
        assertEquals(List.of("photo photo.png page 4", "trails type 1 of user 5",
                "bg bg.png color " + 0xff00ff00, "trails type 3 of user 5"), heard9.lines);
    }

    @Test
    public void commandsReachTheListenerAndOnlyLowOnesAsTrails() {
        RemoteAdapter user5 = new RemoteAdapter(activity, 5, "g-command");
        Events heard9 = startWith9(user5, "g-command");

        user5.sendTrails(trails(5, 150, 6, 2));
        await(() -> heard9.contains("command page 6 type 150 color 2 of user 5"));
        user5.sendTrails(trails(5, 7, 6, 2));
        await(() -> heard9.contains("trails type 7 of user 5"));
        // Type 150 is heard only as a command, while type 7 is heard as a command followed by the
        // group.
        assertEquals(List.of("command page 6 type 150 color 2 of user 5",
                "command page 6 type 7 color 2 of user 5", "trails type 7 of user 5"), heard9.lines);
    }

    @Test
    public void lostConnectionIsToldAndReconnected() throws Exception {
        RemoteAdapter user5 = new RemoteAdapter(activity, 5, "g-lost");
        Events heard5 = start(user5);
        heard5.lines.clear();

        // The broker drops a client when another connects under its id
        String clientId = AliyunConfig.TRAIL_CONSUMER_ID + "@@@5_" + user5.getClientSession();
        MqttClient intruder = new MqttClient(BROKER_URL, clientId, new MemoryPersistence());
        intruder.connect();
        await(() -> heard5.contains("trailConnect true"));
        // The adapter reports the loss and then reconnects on its own, with no other lines
        // between.
        assertEquals(List.of("trailConnectionLost", "trailConnect true"), heard5.lines);
        // close(true) closes the client even though it is still connected.
        intruder.close(true);

        publish("{\"userId\":9,\"trailType\":7,\"page\":1,\"color\":3}");
        // A message published after the reconnect still arrives, so the subscription came back
        // with the connection.
        await(() -> heard5.contains("command page 1 type 7 color 3 of user 9"));
    }

    @Test
    public void messageThatIsNotJsonIsSkipped() throws Exception {
        // Uses group g-lost because publish() writes only to that group's topic.
        Events heard5 = start(new RemoteAdapter(activity, 5, "g-lost"));

        // The non-JSON message goes first; the command published after it must still be heard.
        publish("not json", "{\"userId\":9,\"trailType\":7,\"page\":1,\"color\":3}");
        await(() -> heard5.contains("command page 1 type 7 color 3 of user 9"));
    }

    /** Starts the group member 5 and a member 9 of its group; what 9 heard so far is cleared. */
    private Events startWith9(RemoteAdapter user5, String group) {
        start(user5);
        Events heard9 = start(new RemoteAdapter(activity, 9, group));
        heard9.lines.clear();
        return heard9;
    }

    /** Publishes to group g-lost's topic as another member would. */
    private static void publish(String... messages) throws Exception {
        // The publisher has a client id of its own, so the broker drops no adapter.
        MqttClient member = new MqttClient(BROKER_URL, "member-of-g-lost", new MemoryPersistence());
        member.connect();
        for (String message : messages) {
            // Published at QoS 0, not retained, on the topic built from TRAIL_TOPIC, "/notice/"
            // and the group name.
            member.publish(AliyunConfig.TRAIL_TOPIC + "/notice/g-lost", message.getBytes(), 0, false);
        }
        // Disconnect comes before close, because Paho refuses to close a connected client.
        member.disconnect();
        member.close();
    }
}
