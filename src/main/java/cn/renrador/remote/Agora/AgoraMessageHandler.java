/*
 * Adapts the engine's event callbacks to one AgoraEventListener: each override reads the current
 * listener and forwards the event only when one is set, so events raised before setEventListener
 * is called are dropped. Most events keep their name and arguments, but statistics go out as
 * onUpdateSessionStats and user-offline events lose their reason code.
 */
package cn.renrador.remote.Agora;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * 分布式协作系统视频通信消息处理类
 */

public class AgoraMessageHandler extends IRtcEngineEventHandler {
    /**
     * Null until setEventListener is called; every callback reads it at event time, so replacing
     * or clearing it takes effect on the next event.
     */
    private AgoraEventListener mAgoraEventListener;
    @Override
    public void onJoinChannelSuccess(String channel,  int uid,  int elapsed) {
        // Copying the field into a local lets the null check and the call see the same listener
        // even if setEventListener runs in between.
        AgoraEventListener agoraEventListener = getEventListener();
        if (agoraEventListener != null) {
            agoraEventListener.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed){
        AgoraEventListener agoraEventListener = getEventListener();
        if (agoraEventListener != null) {
            agoraEventListener.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onNetworkQuality(int quality){
        AgoraEventListener agoraEventListener = getEventListener();
        if (agoraEventListener != null) {
            agoraEventListener.onNetworkQuality(quality);
        }
    }

    @Override
    public void onAudioQuality(int uid, int quality, short delay, short lost){
        AgoraEventListener agoraEventListener = getEventListener();
        if (agoraEventListener != null) {
            agoraEventListener.onAudioQuality(uid, quality, delay, lost);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        AgoraEventListener agoraEventListener = getEventListener();
        if (agoraEventListener != null) {
            agoraEventListener.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        AgoraEventListener agoraEventListener = getEventListener();
        if (agoraEventListener != null) {
            // The engine's offline reason code is not passed on; listeners get only the uid.
            agoraEventListener.onUserOffline(uid);
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        AgoraEventListener agoraEventListener = getEventListener();
        if (agoraEventListener != null) {
            agoraEventListener.onUserMuteVideo(uid, muted);
        }
    }

    @Override
    public void onUserMuteAudio(final int uid, final boolean muted) {
        AgoraEventListener agoraEventListener = getEventListener();
        if (agoraEventListener != null) {
            agoraEventListener.onUserMuteAudio(uid, muted);
        }
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        AgoraEventListener agoraEventListener = getEventListener();
        if (agoraEventListener != null) {
            // Engine statistics are forwarded under a different listener name,
            // onUpdateSessionStats.
            agoraEventListener.onUpdateSessionStats(stats);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        AgoraEventListener agoraEventListener = getEventListener();
        if (agoraEventListener != null) {
            agoraEventListener.onLeaveChannel(stats);
        }
    }

    @Override
    public void onError(int err) {
        AgoraEventListener agoraEventListener = getEventListener();
        if (agoraEventListener != null) {
            // Error codes are forwarded unchanged as raw engine integers.
            agoraEventListener.onError(err);
        }
    }

    @Override
    public void onConnectionLost() {
        AgoraEventListener agoraEventListener = getEventListener();
        if (agoraEventListener != null) {
            agoraEventListener.onConnectionLost();
        }
    }

    public AgoraEventListener getEventListener() {
        return mAgoraEventListener;
    }
    public void setEventListener(AgoraEventListener value) {
        // Only callbacks overridden in this class reach the listener.
        mAgoraEventListener = value;
    }
}
