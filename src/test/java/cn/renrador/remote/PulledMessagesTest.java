/*
 * Hands TrailsMQClient, acting as user 5, a batch of pulled messages directly. It then checks what
 * the listener hears and which message handles the client deletes over HTTP. MqHttpServer records
 * each correctly signed deletion in a blocking queue, so the test waits for the deletions in
 * order.
 */
package cn.renrador.remote;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import cn.renrador.remote.Aliyun.AliyunConfig;
import cn.renrador.remote.Aliyun.TrailsMQClient;

import java.util.List;

import mqhttp.MqHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** A pulled batch handed to TrailsMQClient, and the deletions the MQ HTTP REST stand-in receives. */
public class PulledMessagesTest extends HostTest {
    @Test
    public void batchIsDispatchedOnceAndBadAndOwnMessagesAreDeleted() throws Exception {
        // Port 0 lets the system pick a free port. The secret key is the one setUpHost wrote, so
        // the server accepts the client's signatures.
        MqHttpServer server = new MqHttpServer(0, AliyunConfig.SECRET_KEY);
        AliyunConfig.ONS_HTTP_REST_URL = "http://127.0.0.1:" + server.getPort() + "/";
        TrailsMQClient client = new TrailsMQClient(activity);
        Events heard = new Events();
        client.setOnTrailsChangeListener(heard);
        client.setUserId(5);
        client.init();
        await(client::isConnected);

        String fromNine = "{\"userId\":9,\"trailType\":7,\"page\":1,\"color\":3}";
        client.receiveMessages(new JSONArray()
                .put(message("h1", fromNine))
                .put(message("h1", fromNine))
                .put(message("own", "{\"userId\":5,\"trailType\":7,\"page\":1,\"color\":3}"))
                .put(message("bad", "not json"))
                .put(message("after-bad", fromNine)));
        // Handle h1 is sent twice but heard once, as a command followed by its group. The message
        // from user 5 itself and the non-JSON one produce nothing, and the message after the bad
        // one still arrives.
        assertEquals(List.of("command page 1 type 7 color 3 of user 9", "trails type 7 of user 9",
                "command page 1 type 7 color 3 of user 9", "trails type 7 of user 9"), heard.lines);
        // The bad message is deleted while the batch is handled.
        assertEquals("bad", server.deleted.poll(10, SECONDS));

        client.shutdown();
        // The own message is deleted only once the client shuts down.
        assertEquals("own", server.deleted.poll(10, SECONDS));
        client.dispose();
        server.stop();
    }

    private static JSONObject message(String msgHandle, String body) throws Exception {
        return new JSONObject().put("msgHandle", msgHandle).put("body", body);
    }
}
