/*
 * Stand-in for the MQ HTTP REST server (Aliyun's can't be had here; see README). It takes the
 * DELETE message/?msgHandle=..&topic=..&time=.. requests that MQClient.delMessage sends, checks
 * their Signature header against the secret key it is given, answers 204 when it holds and 403
 * when it does not, and prints each message it deleted.
 * Run: mvn -q compile exec:java -Dexec.mainClass=mqhttp.MqHttpServer -Dexec.args="PORT SECRET_KEY"
 */
package mqhttp;

import com.aliyun.openservices.ons.api.impl.authority.AuthUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MqHttpServer {
    /** The handles of the messages deleted, in order. */
    public final BlockingQueue<String> deleted = new LinkedBlockingQueue<>();
    private final HttpServer mServer;
    private final String mSecretKey;

    public MqHttpServer(int port, String secretKey) throws IOException {
        mSecretKey = secretKey;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/message/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        Headers headers = exchange.getRequestHeaders();
        String msgHandle = query.get("msgHandle");
        String signString = query.get("topic") + "\n" + headers.getFirst("ConsumerId") + "\n" + msgHandle + "\n" + query.get("time");
        boolean signed = "DELETE".equals(exchange.getRequestMethod())
                && AuthUtil.calSignature(signString.getBytes(StandardCharsets.UTF_8), mSecretKey).equals(headers.getFirst("Signature"));
        exchange.sendResponseHeaders(signed ? 204 : 403, -1);
        exchange.close();
        if (signed) {
            System.out.println("deleted message " + msgHandle + " of topic " + query.get("topic"));
            deleted.add(msgHandle);
        }
    }

    public static void main(String[] args) throws IOException {
        new MqHttpServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("MQ HTTP REST stand-in on http://127.0.0.1:" + args[0] + "/");
    }
}
