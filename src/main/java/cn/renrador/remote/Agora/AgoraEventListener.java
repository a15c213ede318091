/*
 * Declares one callback for each voice engine event, with the engine's own RtcStats and
 * AudioVolumeInfo types passed through. Implementers receive connection, quality, user presence,
 * mute, video and error events, so every one of these methods has to be written.
 */
package cn.renrador.remote.Agora;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * 语音引擎事件监听接口, 由 AgoraMessageHandler 转发
 */
public interface AgoraEventListener {
    void onJoinChannelSuccess(String channel, int uid, int elapsed);
    void onRejoinChannelSuccess(String channel, int uid, int elapsed);
    void onError(int err);
    void onCameraReady();
    void onAudioQuality(int uid, int quality, short delay, short lost);
    /**
     * The delay is an int here, while lost and rxQuality are shorts.
     */
    void onAudioTransportQuality(int delay, short lost, short rxQuality);
    void onVideoTransportQuality(int delay, short lost, short rxQuality);
    void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);
    void onUpdateSessionStats(IRtcEngineEventHandler.RtcStats stats);
    void onRecap(byte[] recap);
    void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume);
    void onNetworkQuality(int quality);
    void onUserJoined(int uid, int elapsed);
    /**
     * Carries only the uid, without the reason argument that the engine handler's onUserOffline
     * receives.
     */
    void onUserOffline(int uid);
    void onUserMuteAudio(int uid, boolean muted);
    void onUserMuteVideo(int uid, boolean muted);
    void onAudioRecorderException(int nLastTimeStamp);
    void onRemoteVideoStat(int uid, int quality, int delay, int receivedBitrate);
    void onLocalVideoStat(int sentBitrate, int sentDelay);
    void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed);
    void onFirstLocalVideoFrame(int width, int height, int elapsed);
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);
    void onConnectionLost();
    void onMediaEngineEvent(int code);
}
