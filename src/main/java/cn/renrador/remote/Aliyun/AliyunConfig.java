/*
 * Shared settings for the MQTT clients: the topic, producer and consumer IDs, the REST and broker
 * endpoints, and the header names for signed REST deletes.
 */
package cn.renrador.remote.Aliyun;

/**
 * 阿里云消息队列 MQTT 配置
 */

public class AliyunConfig {
    public static final String TRAIL_TOPIC = "RENRADOR_TRAIL_HB2";
    public static final String TRAIL_PRODUCER_ID = "PID_RENRADOR_TRAIL_HB2";// 发送消息的producerId
    public static String TRAIL_CONSUMER_ID = "CID_RENRADOR_TRAIL_HB2";// 消费者ID
    public static final String KEY_SIGNATURE = "Signature";
    public static final String KEY_ACCESSKEY = "AccessKey";
    public static final String KEY_CONSUMERID = "ConsumerId";
    public static final String KEY_PRODUCERID = "ProducerId";
    public static String ONS_HTTP_REST_URL="http://publictest-rest.ons.aliyun.com/";
    public static String ONS_MQTT_BROKER_URL="tcp://beijing-mqtt.ons.aliyun.com:1883";

    /**
     * Unset here; assign both keys before a client connects, since the broker login and every
     * signature use them.
     */
    public static String ACCESS_KEY;// 阿里云用户访问秘钥，用于MQ mqtt客户端登陆用
    public static String SECRET_KEY;// 阿里云用户密钥， 用于程序签名使用
}
