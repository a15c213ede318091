/*
 * Combines a trail message client with an AgoraClient voice channel for one remote session, either
 * one-to-one with a target user or shared with a group. start connects the message client and
 * joins a voice channel named after the group or derived from both user ids; sendTrails serializes
 * trail data to JSON and routes it by the same target-or-group choice; stop leaves the channel and
 * shuts the message client down. Voice events arrive through the AgoraEventListener methods, are
 * logged, and those the UI needs are posted to the Activity's UI thread for
 * OnRemoteConnectListener.
 */
package cn.renrador.remote;

import android.app.Activity;
import android.content.Context;

import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.entity.TrailPhotoEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.remote.Agora.AgoraClient;
import cn.renrador.remote.Agora.AgoraEventListener;
import cn.renrador.remote.Aliyun.TrailsMQClient;
import cn.renrador.utils.LogUtil;
import cn.renrador.utils.MD5Util;
import cn.renrador.utils.StringUtil;

import com.google.gson.Gson;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.Arrays;

/**
 * @功能：集成功能类
 */
public class RemoteAdapter implements AgoraEventListener{
    public static final String TAG = RemoteAdapter.class.getSimpleName();
    private Context mContext;
    private long mUserId;
    /**
     * A positive value selects one-to-one mode; zero, the default under the group constructor,
     * selects group mode.
     */
    private long mTargetId;
    /**
     * Null under the target constructor, where mTargetId decides routing instead.
     */
    private String mGroupId;
    private TrailsMQClient mTrailsMQClient;
    private AgoraClient mAgoraClient;
    /**
     * Kept here as well as in both clients because the voice callbacks below call it directly.
     */
    private OnRemoteConnectListener mOnRemoteConnectListener;

    public RemoteAdapter(Context context, long userId, long targetId) {
        mContext = context;
        mUserId = userId;
        mTargetId = targetId;

        initObj();
    }

    public RemoteAdapter(Context context, long userId, String groupId) {
        mContext = context;
        mUserId = userId;
        mGroupId = groupId;

        initObj();
    }

    /**
     * 回收组件
     */
    public void dispose()
    {
        // Calls each client's dispose only; leaving the channel and shutting down the message
        // connection are done by stop.
        mTrailsMQClient.dispose();
        mAgoraClient.dispose();
    }

    /**
     * Both constructors call this after storing ids; the voice client builds its engine
     * immediately, and this adapter registers as its event listener so engine events flow through
     * the overrides below.
     */
    private void initObj() {
        mTrailsMQClient = new TrailsMQClient(mContext);
        mAgoraClient = new AgoraClient(mContext);
        mAgoraClient.setOnAgoraEventListener(this);
    }

    @Override
    public void onJoinChannelSuccess(String channel,  int uid,  int elapsed) {
        LogUtil.show(TAG, "onJoinChannelSuccess channel:" + channel + ", uid:" + uid + ",elapsed:" + elapsed);
        if (mOnRemoteConnectListener != null) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnRemoteConnectListener.onAudioConnectState(true);
                }
            });
        }
    }

    /**
     * The empty overrides in this class are engine events the adapter ignores.
     */
    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    @Override
    public void onError(int err) {

    }

    @Override
    public void onCameraReady() {

    }

    @Override
    public void onAudioQuality(final int uid, final int quality,final short delay, short lost) {
        LogUtil.show(TAG, "onAudioQuality uid:" + uid + ",quality:" + quality + ",delay:" + delay);
        if (mOnRemoteConnectListener != null) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Packet loss is neither logged nor forwarded; listeners get uid, quality and
                    // delay.
                    mOnRemoteConnectListener.onAudioQuality(uid, quality, delay);
                }
            });
        }
    }

    @Override
    public void onAudioTransportQuality(int delay, short lost, short rxQuality) {

    }

    @Override
    public void onVideoTransportQuality(int delay, short lost, short rxQuality) {

    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        LogUtil.show(TAG, "onLeaveChannel");
        if (mOnRemoteConnectListener != null) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnRemoteConnectListener.onAudioLeaveChannel();
                }
            });
        }
    }

    @Override
    public void onUpdateSessionStats(IRtcEngineEventHandler.RtcStats stats) {

    }

    @Override
    public void onRecap(byte[] recap) {

    }

    @Override
    public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {

    }

    @Override
    public void onNetworkQuality( final int quality) {
        LogUtil.show(TAG, "onNetworkQuality quality:" + quality);
        if (mOnRemoteConnectListener != null) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnRemoteConnectListener.onNetworkQuality(quality);
                }
            });
        }
    }

    @Override
    public void onUserJoined( final int uid,  int elapsed) {
        LogUtil.show(TAG, "onUserJoined uid:" + uid + ",elapsed:" + elapsed);
        if (mOnRemoteConnectListener != null) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnRemoteConnectListener.onUserJoined(uid);
                }
            });
        }
    }

    @Override
    public void onUserOffline(final int uid) {
        LogUtil.show(TAG, "onUserOffline uid:" + uid);
        if (mOnRemoteConnectListener != null) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnRemoteConnectListener.onUserOffline(uid);
                }
            });
        }
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        // Mute changes are only logged, not forwarded to the listener.
        LogUtil.show(TAG, "onUserMuteAudio uid:" + uid + ",muted:" + muted);
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {

    }

    @Override
    public void onAudioRecorderException(int nLastTimeStamp) {

    }

    @Override
    public void onRemoteVideoStat(int uid, int quality, int delay, int receivedBitrate) {

    }

    @Override
    public void onLocalVideoStat(int sentBitrate, int sentDelay) {

    }

    @Override
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {

    }

    @Override
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {

    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {

    }

    @Override
    public void onConnectionLost() {
        LogUtil.show(TAG, "onConnectionLost");
        if (mOnRemoteConnectListener != null) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnRemoteConnectListener.onAudioConnectionLost();
                }
            });
        }
    }

    @Override
    public void onMediaEngineEvent(int code) {

    }

    /**
     * 回调函数
     * @param listener
     */
    public void setOnTrailsChangeListener(OnTrailsChangeListener listener) {
        mTrailsMQClient.setOnTrailsChangeListener(listener);
    }

    /**
     * 回调函数
     * @param listener
     */
    public void setOnRemoteConnectListener(OnRemoteConnectListener listener) {
        // The same listener goes to this adapter for voice events, to the message client, and to
        // the voice client's Client base field.
        mOnRemoteConnectListener = listener;
        mTrailsMQClient.setOnRemoteConnectListener(listener);
        mAgoraClient.setOnRemoteConnectListener(listener);
    }

    /**
     * 会话状态
     * @return
     */
    public boolean isStart() {
        // Reports only the message connection; the voice channel is joined or not independently of
        // this.
        if (mTrailsMQClient != null && mTrailsMQClient.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * 获取客户端会话ID
     * @return
     */
    public long getClientSession() {
        return mTrailsMQClient.getSession();
    }
    /**
     * 设置客户端会话ID
     */
    public void setClientSession(long value) {
        mTrailsMQClient.setSession(value);
    }

    /**
     * 启动
     */
    public void start() {
        // These settings are pushed on every call, but init and the voice join run only while the
        // message client is not connected, so a repeated start does not join twice.
        mTrailsMQClient.setIsMqttSubscribe(true);
        mTrailsMQClient.setUserId(mUserId);
        mTrailsMQClient.setGroupId(mGroupId);

        if (!mTrailsMQClient.isConnected()) {
            mTrailsMQClient.init();
            if (mTargetId > 0) {
                // Worked case: for user 5 and target 9, the bytes of the digest of 5 and of 9 are
                // concatenated and then sorted, giving the same array as user 9 with target 5;
                // hashing that array again lets both peers derive one shared channel name without
                // exchanging it.
                byte[] userId = MD5Util.getMD5String(String.valueOf(mUserId)).getBytes();
                byte[] targetId = MD5Util.getMD5String(String.valueOf(mTargetId)).getBytes();
                byte[] p2pIdData = new byte[userId.length + targetId.length];
                System.arraycopy(userId, 0, p2pIdData, 0, userId.length);
                System.arraycopy(targetId, 0, p2pIdData, userId.length, targetId.length);
                Arrays.sort(p2pIdData);
                String p2pId = MD5Util.getMD5String(p2pIdData);

                mAgoraClient.join(p2pId, mUserId);
            } else if (StringUtil.isNotEmpty(mGroupId)) {
                mAgoraClient.join(mGroupId, mUserId);
            }
        }
    }

    /**
     * 停止
     */
    public void stop() {
        // Checking isJoin avoids calling leave on a client that never joined; the message client
        // is shut down either way.
        if (mAgoraClient != null && mAgoraClient.isJoin()) {
            mAgoraClient.leave();
        }
        if (mTrailsMQClient != null) {
            mTrailsMQClient.shutdown();
        }
    }

    /**
     * 发送轨迹组
     *
     * @param trailsEntity 轨迹组
     */
    public void sendTrails(TrailsEntity trailsEntity) {
        // Sends nothing while the message client is disconnected; one-to-one mode passes 0 as the
        // target session.
        if (isStart()) {
            if (mTargetId > 0) {
                sendTrails2target(trailsEntity, mTargetId, 0);
            }
            else
            {
                // Group mode serializes the whole TrailsEntity with Gson and sends the JSON to
                // mGroupId.
                String trailsJson = new Gson().toJson(trailsEntity);
                mTrailsMQClient.sendMessages2group(trailsJson, mGroupId);
            }
        }
    }

    /**
     * 发送轨迹组
     *
     * @param trailsEntity 轨迹组
     */
    public void sendTrails2target(TrailsEntity trailsEntity, long targetId, long targetSession) {
        // Public so callers can address a specific peer and session, so it rechecks isStart
        // itself.
        if (isStart()) {
            String trailsJson = new Gson().toJson(trailsEntity);
            mTrailsMQClient.sendMessages2target(trailsJson, targetId, targetSession);
        }
    }

    /**
     * 语音静音
     * @param mute true关闭语音 ，false打开语音
     * @return 0：方法调用成功。 < 0：方法调用失败。
     */
    public int muteLocalAudio(boolean mute) {
        // Returns -1 when there is no voice client, matching the engine's negative-on-failure
        // return convention.
        if (mAgoraClient != null) {
            return mAgoraClient.muteLocalAudioStream(mute);
        }
        return -1;
    }

    /**
     * Same shape as muteLocalAudio: true routes voice to the speaker, false to the earpiece, and
     * -1 comes back without a voice client.
     */
    public int setSpeakerphone(boolean enabled){
        if (mAgoraClient != null) {
            return mAgoraClient.setEnableSpeakerphone(enabled);
        }
        return -1;
    }

    /**
     * 轨迹变化回调接口
     */
    public interface OnTrailsChangeListener {
        void receiveTrails(TrailsEntity trailsEntity);
        void receiveCommand(int cmdId, int paraId, int paraValue, long session);
        void receivePhoto(TrailPhotoEntity trailPhotoEntity, int index);
        void receiveBg(TrailPhotoEntity trailPhotoEntity);
        void receiveTrail(TrailEntity trail, int index);
    }

    /**
     * 会话状态改变回调接口
     */
    public interface OnRemoteConnectListener {
        /**
         * Trail methods concern the message connection and Audio methods the voice channel; this
         * adapter itself calls only onAudioConnectState, onAudioQuality, onNetworkQuality,
         * onUserJoined, onUserOffline, onAudioConnectionLost and onAudioLeaveChannel.
         */
        void onTrailConnectState(boolean connected);
        void onAudioConnectState(boolean connected);
        void onNetworkQuality(final int quality);
        void onAudioQuality(final int uid, final int quality, final short delay);
        void onUserJoined(final int uid);
        void onUserOffline(final int uid);
        void onTrailConnectionLost();
        void onAudioConnectionLost();
        void onTrailLeaveChannel();
        void onAudioLeaveChannel();
    }
}
