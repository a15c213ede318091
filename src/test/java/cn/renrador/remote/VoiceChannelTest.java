/*
 * Checks the voice side of RemoteAdapter through its connect listener. It runs on the RtcEngine of
 * the test build, which keeps channels inside this process and tells the members of a channel when
 * others join or leave. The last test reaches the engine handler inside an adapter by reflection
 * and raises events on a thread of its own.
 */
package cn.renrador.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.renrador.remote.Agora.AgoraClient;

import io.agora.rtc.IRtcEngineEventHandler;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

/** The voice channel through RemoteAdapter, on the stand-in engine. */
public class VoiceChannelTest extends HostTest {
    @Test
    public void groupMembersHearEachOtherJoinAndLeave() {
        RemoteAdapter user5 = new RemoteAdapter(activity, 5, "g-voice");
        RemoteAdapter user9 = new RemoteAdapter(activity, 9, "g-voice");
        Events heard5 = start(user5);
        Events heard9 = start(user9);
        assertTrue(heard5.contains("audioConnect true") && heard9.contains("audioConnect true"));
        // Each member hears the other join, whichever of them started first.
        assertTrue(heard5.contains("userJoined 9") && heard9.contains("userJoined 5"));

        user9.stop();
        // The member that stays hears userOffline, and the member that left hears its own leave.
        await(() -> heard5.contains("userOffline 9") && heard9.contains("audioLeave"));
    }

    @Test
    public void peersMeetInTheirOwnChannel() {
        Events heard5 = start(new RemoteAdapter(activity, 5, 9L));
        Events heard9 = start(new RemoteAdapter(activity, 9, 5L));
        Events heard5With7 = start(new RemoteAdapter(activity, 5, 7L));
        // 5 naming 9 and 9 naming 5 end up in one channel. 5 naming 7 is alone in its channel, so
        // it connects without hearing anyone join.
        assertTrue(heard5.contains("userJoined 9") && heard9.contains("userJoined 5"));
        assertTrue(heard5With7.contains("audioConnect true"));
        assertFalse(heard5With7.lines.stream().anyMatch(line -> line.startsWith("userJoined")));
    }

    @Test
    public void groupWithoutIdJoinsNoVoiceChannel() {
        Events heard = start(new RemoteAdapter(activity, 5, ""));
        // Checked once the trails channel is up; with an empty group id, no audio connect is
        // recorded.
        assertFalse(heard.contains("audioConnect true"));
    }

    @Test
    public void controlsReturnTheEngineResult() {
        RemoteAdapter adapter = new RemoteAdapter(activity, 5, "g-controls");
        // The adapter answers the controls without being started.
        assertEquals(0, adapter.muteLocalAudio(true));
        assertEquals(0, adapter.setSpeakerphone(false));
        assertEquals(0, new AgoraClient(activity).muteRemoteAudioStream(9, true));
    }

    @Test
    public void engineEventsReachTheListenerOnTheUiThread() throws Exception {
        RemoteAdapter adapter = new RemoteAdapter(activity, 5, "g-events");
        Events heard = new Events();
        adapter.setOnRemoteConnectListener(heard);

        // The engine raises its events on a thread of its own
        IRtcEngineEventHandler engineHandler = engineHandlerOf(adapter);
        Thread engine = new Thread(() -> {
            engineHandler.onNetworkQuality(3);
            engineHandler.onAudioQuality(9, 2, (short) 40, (short) 1);
            engineHandler.onConnectionLost();
        });
        engine.start();
        engine.join();
        // await runs the main looper until three lines are recorded. They must match exactly, with
        // no off-thread suffix, and audioQuality's lost figure is not passed on.
        await(() -> heard.lines.size() == 3);
        assertEquals(List.of("networkQuality 3", "audioQuality uid 9 quality 2 delay 40", "audioConnectionLost"), heard.lines);
    }

    private static IRtcEngineEventHandler engineHandlerOf(RemoteAdapter adapter) throws Exception {
        // The private field names are read by reflection; renaming mAgoraClient or
        // agoraMessageHandler makes this throw NoSuchFieldException.
        Field client = RemoteAdapter.class.getDeclaredField("mAgoraClient");
        Field handler = AgoraClient.class.getDeclaredField("agoraMessageHandler");
        client.setAccessible(true);
        handler.setAccessible(true);
        return (IRtcEngineEventHandler) handler.get(client.get(adapter));
    }
}
