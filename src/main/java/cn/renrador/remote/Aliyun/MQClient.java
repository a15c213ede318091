/*
 * Connects to the message queue broker over MQTT, publishes to per-user and per-group topics, and
 * deletes messages through a signed REST call, leaving parsing to subclasses. Callers set the
 * user, group and subscribe flag, then call init, which builds the HTTP client and connects on a
 * new thread. Incoming payloads go from messageArrived to receiveMessage, and connection events
 * reach onRemoteConnectListener on the Activity's UI thread. A lost connection rebuilds the
 * client; shutdown unsubscribes, disconnects and deletes the handles gathered in mMyMessages.
 */
package cn.renrador.remote.Aliyun;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.renrador.remote.Client;
import cn.renrador.utils.LogUtil;

import com.aliyun.openservice.ons.mqtt.tool.MacSignature;
import com.aliyun.openservices.ons.api.impl.authority.AuthUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里云MQTT消息推送客户端
 */

public abstract class MQClient extends Client implements MqttCallback {
    public static final String TAG = MQClient.class.getSimpleName();
    private static final int VALUE_AUDIO_PACK_NUM = 10;

    public static final String TAG_P2P = "p2p";
    public static final String TAG_NOTICE = "notice";

    /**
     * Cast to Activity to post listener calls to the UI thread, so it must be an Activity.
     */
    protected Context mContext;
    protected long mUserId;// 用户id
    private OkHttpClient mHttpClient;
    private MqttClient mMqttClient;
    /**
     * Kept so shutdown can unsubscribe the same topics subscribeMqttMsg set; stays null if the
     * client never subscribed.
     */
    private String[] mTopicFilters = null;
    protected String mGroupId;// 讨论组id
    /**
     * Defaults to construction time in milliseconds; together with mUserId it forms the client ID
     * and this client's p2p topic.
     */
    protected long mSession;// 会话标识

    /**
     * Handles of messages this user sent, filled by subclasses; shutdown deletes them through
     * REST.
     */
    protected HashSet<String> mMyMessages;// 自己发的用于接收判断不处理用的

    public MQClient(Context context) {
        mSession = System.currentTimeMillis();
        mContext = context;
        mMyMessages = new HashSet<>();
    }

    /**
     * Releases the client and drops references; afterward mMyMessages is null, which shutdown
     * checks for.
     */
    public void dispose() {
        if (mMqttClient != null) {
            try {
                mMqttClient.close();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            mMqttClient = null;
        }
        mHttpClient = null;

        mMyMessages.clear();
        mMyMessages = null;

        mContext = null;
    }

    /**
     * Read at each connect; because sessions are clean, subscriptions must be made again on every
     * reconnect.
     */
    private boolean isMqttSubscribe;

    // 消息监听接口
    public void connectionLost(Throwable cause) {
        // Runs on the MQTT client's thread: notifies the listener on the UI thread, then
        // reconnects synchronously on this same thread, and the result is reported through
        // onTrailConnectState.
        System.out.println("connectionLost");
        if (onRemoteConnectListener != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteConnectListener.onTrailConnectionLost();
                }
            });
        }
        initMqttClient();
    }

    /**
     * Each payload must be a JSON object; other text is logged and dropped. The handle passed on
     * is null because an MQTT delivery carries none.
     */
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        String msg = message.toString();
        LogUtil.show(TAG, "messageArrived topic:" + topic);
        LogUtil.show(TAG, "messageArrived msg:" + msg);
        try {
            JSONObject jo = new JSONObject(msg);
            receiveMessage(null, jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void deliveryComplete(IMqttDeliveryToken token) {
        System.out.println("deliveryComplete:" + token.getMessageId());
    }

    /**
     * 初始化
     */
    public void init() {
        // HTTP client first, since delete requests use it; the MQTT connect runs on a background
        // thread because connect blocks.
        initHttpClient();
        initMqttClientAsyn();
    }

    public void initHttpClient() {
        mHttpClient = new OkHttpClient().newBuilder().readTimeout(30, TimeUnit.SECONDS).build();// 请求读取超时时间为 30秒
    }

    public void initMqttClientAsyn() {
        new Thread(new InitMqttClientRunnable()).start();
    }

    private class InitMqttClientRunnable implements Runnable {
        @Override
        public void run() {
            initMqttClient();
        }
    }

    /**
     * MQTT 客户端 同步加载
     */
    public void initMqttClient() {
        // Example: user 42 with session 1700 gives the consumer ID followed by @@@42_1700;
        // subscribeMqttMsg reuses this suffix for the p2p topic, so setUserId and setSession must
        // come before init.
        String clientId = AliyunConfig.TRAIL_CONSUMER_ID + "@@@" + mUserId + "_" + mSession;
        MemoryPersistence persistence = new MemoryPersistence();// 内存持久化，Android 移动端设备适用
        String signature = null;
        try {
            if (mMqttClient != null) {
                // Closes the previous client before a new one takes the same client ID.
                mMqttClient.close();// 关闭断开的旧客户端
            }
            mMqttClient = new MqttClient(AliyunConfig.ONS_MQTT_BROKER_URL, clientId, persistence);
            // The password is a signature of the consumer ID computed with SECRET_KEY; the user
            // name is the access key.
            signature = MacSignature.macSignature(AliyunConfig.TRAIL_CONSUMER_ID, AliyunConfig.SECRET_KEY);
            MqttConnectOptions connOpts = new MqttConnectOptions();
            connOpts.setUserName(AliyunConfig.ACCESS_KEY);
            connOpts.setServerURIs(new String[]{AliyunConfig.ONS_MQTT_BROKER_URL});
            connOpts.setPassword(signature.toCharArray());
            // Clean session means the broker keeps no subscriptions between connections, hence the
            // resubscribe below; keep-alive is 30 seconds.
            connOpts.setCleanSession(true);

            connOpts.setKeepAliveInterval(30);
            //连接丢失等消息的回调处理
            mMqttClient.setCallback(this);
            //正式链接
            mMqttClient.connect(connOpts);

            if (isMqttSubscribe) {
                subscribeMqttMsg();
            }
        } catch (Exception e) {
            // Any failure, including a failed connect, is only logged; the state reported below
            // then shows false.
            e.printStackTrace();
        }
        LogUtil.show(TAG, "MqttClient init complete " + isConnected());
        if (onRemoteConnectListener != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteConnectListener.onTrailConnectState(isConnected());
                }
            });
        }
    }

    public boolean isConnected() {
        if (mMqttClient != null) {
            return mMqttClient.isConnected();
        }
        return false;
    }

    public long getSession() {
        return mSession;
    }

    public void setSession(long value) {
        mSession = value;
    }

    public void setUserId(long value) {
        mUserId = value;
    }

    public void setGroupId(String value) {
        mGroupId = value;
    }

    public void setIsMqttSubscribe(boolean value) {
        isMqttSubscribe = value;
    }

    /**
     * Subscribes to the group notice topic and to this client's own p2p topic, which matches the
     * topic sendMessages2target builds for this user and session.
     */
    private void subscribeMqttMsg() {
        String noticeTopic = AliyunConfig.TRAIL_TOPIC + "/" + TAG_NOTICE + "/" + mGroupId;
        String p2pTopic = AliyunConfig.TRAIL_TOPIC + "/" + TAG_P2P + "/" + AliyunConfig.TRAIL_CONSUMER_ID + "@@@" + mUserId + "_" + mSession;
        LogUtil.show(TAG, "noticeTopic:" + noticeTopic);
        LogUtil.show(TAG, "p2pTopic:" + p2pTopic);
        mTopicFilters = new String[]{
                noticeTopic,
                p2pTopic,
        };// 设置topic列表

        try {
            mMqttClient.subscribe(mTopicFilters);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {
        if (mMqttClient != null) {
            // Unsubscribe, disconnect and close run only while connected; a client that is already
            // disconnected is left as is.
            if (mMqttClient.isConnected()) {
                try {
                    if (mTopicFilters != null) {
                        mMqttClient.unsubscribe(mTopicFilters);
                    }
                    mMqttClient.disconnect();
                    mMqttClient.close();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
        if (mMyMessages != null) {
            Log.v(TAG, "ReceiveMessagesTask del mMyMessages count:" + mMyMessages.size());
            if (mMyMessages.size() > 0) {
                // Deletes this user's own sent messages from the queue on a background thread,
                // then forgets them.
                delMessage(mMyMessages.toArray(new String[mMyMessages.size()]));
                mMyMessages.clear();
            }
        }
        // The leave notice goes out on the calling thread, not the UI thread, and only when no
        // connection remains.
        if(!isConnected()){
            if (onRemoteConnectListener != null) {
                onRemoteConnectListener.onTrailLeaveChannel();
            }
        }

    }

    /**
     * Empty strings are dropped here; the bytes use the platform default charset.
     */
    public void sendMessages2target(String msg, long targetUserId, long targetSession) {
        if (msg == null || msg.isEmpty()) {
            return;
        }
        sendMessages2target(msg.getBytes(), targetUserId, targetSession);
    }

    public void sendMessages2target(byte[] msg, long targetUserId, long targetSession) {
        // Non-positive user IDs are ignored. The topic is the p2p topic the target subscribed to;
        // e.g. target 7 with session 99 ends in @@@7_99.
        if (targetUserId <= 0) {
            return;
        }
        String topic = AliyunConfig.TRAIL_TOPIC + "/" + TAG_P2P + "/" + AliyunConfig.TRAIL_CONSUMER_ID + "@@@" + targetUserId + "_" + targetSession;
        sendMqttMsg(msg, topic);
    }

    public void sendMessages2group(String msg, String groupId) {
        if (msg == null || msg.isEmpty()) {
            return;
        }
        sendMessages2group(msg.getBytes(), groupId);
    }

    /**
     * Empty group IDs are ignored; the topic matches the notice topic members subscribe to.
     */
    public void sendMessages2group(byte[] msg, String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            return;
        }
        String topic = AliyunConfig.TRAIL_TOPIC + "/" + TAG_NOTICE + "/" + groupId;
        sendMqttMsg(msg, topic);
    }

    private class SendMqttMsgRunnable implements Runnable {
        private byte[] sendMsg;
        private String topic;

        public SendMqttMsgRunnable(byte[] sendMsg, String topic) {
            this.sendMsg = sendMsg;
            this.topic = topic;
        }

        @Override
        public void run() {
            // Empty payload or topic is skipped. Publishing happens only if connected at this
            // moment; otherwise the message is dropped without error.
            if (sendMsg == null || sendMsg.length <= 0 || topic == null || topic.isEmpty()) {
                return;
            }
            Log.v(TAG, "send msglength:" + sendMsg.length + ",userId:" + mUserId + ",topic:" + topic);
            if (topic != null) {
                MqttMessage message = new MqttMessage(sendMsg);
                // QoS 0 is at most once: no acknowledgement and no retry.
                message.setQos(0);// 设置qos为0
                try {
                    if (mMqttClient != null && mMqttClient.isConnected()) {
                        mMqttClient.publish(topic, message);
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendMqttMsg(byte[] sendMsg, String topic) {
        // Each message gets its own thread, so back-to-back sends may publish out of order.
        new Thread(new SendMqttMsgRunnable(sendMsg, topic)).start();
    }

    /**
     * Subclasses parse one message; msgHandle is null for MQTT deliveries and set when a caller
     * passes a handle from a message list.
     */
    public abstract void receiveMessage(String msgHandle, JSONObject info) throws JSONException;

    public abstract void receiveMessages(JSONArray infos) throws JSONException;

    public void delMessage(String msgHandle) {
        delMessage(new String[]{msgHandle});
    }

    public void delMessage(String[] msgHandles) {
        delMessage(msgHandles, 0);
    }

    /**
     * delayed is milliseconds to wait before the first request; zero sends at once.
     */
    public void delMessage(String[] msgHandles, int delayed) {
        new Thread(new DelMessagesRunnable(msgHandles, delayed)).start();
    }

    private class DelMessagesRunnable implements Runnable {
        private String[] mMsgHandles;
        private int mDelayed;

        public DelMessagesRunnable(String[] msgHandles, int delayed) {
            mMsgHandles = msgHandles;
            mDelayed = delayed;
        }

        @Override
        public void run() {
            if (mMsgHandles == null || mMsgHandles.length <= 0) {
                return;
            }
            Log.v(TAG, "DelMessages length:" + mMsgHandles.length);
            String NEWLINE = "\n";
            int statusCode = -1;
            if (mDelayed > 0) {
                try {
                    Thread.sleep(mDelayed);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            for (String msgHandle : mMsgHandles) {
                // Each handle gets its own millisecond timestamp, used both in the query and in
                // the signed text so they match.
                String dateString = String.valueOf(System.currentTimeMillis());
                String url = AliyunConfig.ONS_HTTP_REST_URL + "message/?msgHandle=" + msgHandle + "&topic=" + AliyunConfig.TRAIL_TOPIC + "&time=" + dateString;
                // Signed text is topic, consumer ID, handle and timestamp joined by newlines,
                // encoded as UTF-8 and signed with SECRET_KEY; the signature, access key and
                // consumer ID go in headers on an HTTP DELETE.
                String signString = AliyunConfig.TRAIL_TOPIC + NEWLINE + AliyunConfig.TRAIL_CONSUMER_ID + NEWLINE + msgHandle + NEWLINE + dateString;
                String signature = AuthUtil.calSignature(signString.getBytes(Charset.forName("UTF-8")), AliyunConfig.SECRET_KEY);
                Request r = new Request.Builder().url(url).addHeader(AliyunConfig.KEY_SIGNATURE, signature).addHeader(AliyunConfig.KEY_ACCESSKEY, AliyunConfig.ACCESS_KEY).addHeader(AliyunConfig.KEY_CONSUMERID, AliyunConfig.TRAIL_CONSUMER_ID).delete().build();
                Call call = mHttpClient.newCall(r);
                try {
                    // Blocking call; the status code is only logged, and a failed request leaves
                    // that handle undeleted and moves on to the next.
                    Response response = call.execute();
                    if (response != null) {
                        statusCode = response.code();
                        Log.v(TAG, "DelMessagesRunnable statusCode:" + statusCode);
                        response.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Pauses 10 ms after every delete, so 3 handles add 30 ms beyond the request
                    // time.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
