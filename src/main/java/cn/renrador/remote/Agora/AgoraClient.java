/*
 * Wraps one RtcEngine for audio-only channel use: the constructor creates the engine with the
 * stored app key and switches video off, join and leave enter and exit a named channel, and the
 * rest pass audio switches straight to the engine. Engine events go to an AgoraMessageHandler,
 * whose listener is set through setOnAgoraEventListener, and mGroupId doubles as the joined flag
 * that isJoin reads.
 */
package cn.renrador.remote.Agora;

import android.content.Context;

import cn.renrador.remote.Client;

import io.agora.rtc.RtcEngine;

/**
 * agora客护端核心类
 */
public class AgoraClient extends Client {
    private Context mContext;
    private RtcEngine rtcEngine;
    private AgoraMessageHandler agoraMessageHandler;
    private long mUserId;
    private String mGroupId;
    private String mVendorKey = "";

    /**
     * 构造函数
     */
    public AgoraClient(Context context) {
        mContext = context;
        setupRtcEngine();
    }

    /**
     * 回收组件
     */
    public void dispose()
    {
        agoraMessageHandler = null;
    }

    /**
     * 初使化资源
     */
    public void setRtcEngine(String vendorKey) {
        // The guard means the engine is created once per client; a later call with another key
        // keeps the first engine and handler.
        if (rtcEngine == null) {
            // 初使化视频消息监听服务
            agoraMessageHandler = new AgoraMessageHandler();
            rtcEngine = RtcEngine.create(mContext, vendorKey, agoraMessageHandler);
        }
    }

    /**
     * 设置事件监听
     */
    public void setOnAgoraEventListener(AgoraEventListener listener) {
        // Needs setRtcEngine to have created the handler first, which the constructor does.
        agoraMessageHandler.setEventListener(listener);
    }

    /**
     * 加入频道
     */
    public void join(String groupId, long userId) {
        mGroupId    = groupId;
        mUserId     = userId;
        // The stored app key is passed as the first argument with an empty info string; the (int)
        // cast keeps only the low 32 bits of the user id.
        rtcEngine.joinChannel(mVendorKey, mGroupId, "", (int)mUserId);
        rtcEngine.enableNetworkTest();
    }

    /**
     * 离开频道
     */
    public void leave() {
        // Clearing the group id makes isJoin report false at once, before the engine reports
        // leaving.
        mGroupId    = null;
        mUserId     = 0l;
        rtcEngine.disableNetworkTest();
        rtcEngine.leaveChannel();
    }

    /**
     * 切换语音播放方式
     * @param enabled true 外放 false听筒
     * @return 0：方法调用成功。 < 0：方法调用失败。
     */
    public int setEnableSpeakerphone(boolean enabled){
        return rtcEngine.setEnableSpeakerphone(enabled);
    }

    /**
     * * 关闭/打开本地用户语音
     * @param mute true关闭语音 ，false打开语音
     * @return 0：方法调用成功。 < 0：方法调用失败。
     */
    public int muteLocalAudioStream(boolean mute) {
        return rtcEngine.muteLocalAudioStream(mute);
    }

    /**
     * * 关闭/打开远端语音
     * @param uid 远端的用户id
     * @param mute true关闭语音 ，false打开语音
     * @return 0：方法调用成功。 < 0：方法调用失败。
     */
    public int muteRemoteAudioStream(int uid, boolean mute) {
        return rtcEngine.muteRemoteAudioStream(uid, mute);
    }

    /**
     * 会话状态
     * @return
     */
    public boolean isJoin() {
        return mGroupId != null ? true : false;
    }

    private void setupRtcEngine() {
        mVendorKey = "YOUR_AGORA_APP_ID";
        setRtcEngine(mVendorKey);

        // Video is disabled and local and remote video streams muted, so the session carries audio
        // only.
        rtcEngine.disableVideo();
        rtcEngine.muteLocalVideoStream(true);
        rtcEngine.muteAllRemoteVideoStreams(true);
    }
}
