/*
 * Turns queue messages into drawing events: each JSON payload becomes a TrailsEntity, is filtered
 * by sender and trail type, and is dispatched to onTrailsChangeListener on the Activity's UI
 * thread. receiveMessages handles a batch carrying message handles, skips handles already seen via
 * mTrailsBuffer, and deletes bodies that are not JSON objects. receiveMessage serves both that
 * path and the MQTT path in the base class, which passes a null handle.
 */
package cn.renrador.remote.Aliyun;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.entity.TrailPhotoEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.remote.RemoteAdapter;

import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里云MQTT消息推送客户端(轨迹相关)
 */

public class TrailsMQClient extends MQClient {
    public static final String TAG = TrailsMQClient.class.getSimpleName();

    private RemoteAdapter.OnTrailsChangeListener onTrailsChangeListener = null;
    /**
     * Keyed by message handle to skip repeats; cleared wholesale once it holds more than 100
     * entries.
     */
    private HashMap<String, JSONObject> mTrailsBuffer;// 缓存刚接收过的轨迹信息

    public TrailsMQClient(Context context) {
        super(context);
        mTrailsBuffer = new HashMap<>();
    }

    @Override
    public void dispose() {
        super.dispose();
        // Base dispose runs first; the buffer is then emptied and dropped, so receiveMessages must
        // not run after this.
        mTrailsBuffer.clear();
        mTrailsBuffer = null;
    }

    public void setOnTrailsChangeListener(RemoteAdapter.OnTrailsChangeListener value) {
        onTrailsChangeListener = value;
    }

    @Override
    public void receiveMessages(JSONArray infos) throws JSONException {
        // A missing msgHandle or body throws JSONException, which ends the whole batch, not just
        // that entry.
        try {
            for (int i = 0; i < infos.length(); i++) {
                JSONObject jsonObject = infos.getJSONObject(i);
                if (jsonObject != null) {
                    String msgHandle = jsonObject.getString("msgHandle");
                    if (msgHandle == null || msgHandle.isEmpty()) {
                        continue;
                    }
                    if (!mTrailsBuffer.containsKey(msgHandle)) {
                        String body = jsonObject.getString("body");
                        Log.v(TAG, "msgHandle:" + msgHandle + ",body:" + body);
                        // Only text wrapped in braces is parsed; anything else is deleted from the
                        // queue and never buffered.
                        if (body.startsWith("{") && body.endsWith("}")) {
                            JSONObject info = new JSONObject(body);
                            mTrailsBuffer.put(msgHandle, info);
                            receiveMessage(msgHandle, info);
                            // The size check comes after adding: the 101st entry triggers a full
                            // clear, so earlier handles can be processed again.
                            if (mTrailsBuffer.size() > 100) {
                                mTrailsBuffer.clear();
                            }
                        } else {
                            delMessage(msgHandle);
                            continue;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receiveMessage(String msgHandle, JSONObject info) throws JSONException {
        final TrailsEntity trailsEntity = new Gson().fromJson(info.toString(), TrailsEntity.class);
        // Own messages: the handle is recorded for deletion at shutdown, and only trail types 200
        // to 299 go on to the listener; other types from this user stop here.
        if (trailsEntity.getUserId() > 0 && trailsEntity.getUserId() == mUserId) {
            if (msgHandle != null && !mMyMessages.contains(msgHandle)) {
                mMyMessages.add(msgHandle);
            }
            if (trailsEntity.getTrailType() < 200 || trailsEntity.getTrailType() > 299) {
                return;
            }
        }
        // Types 1 and 3 reparse the raw first element so the casts below get the photo type
        // instead of the plain trail type.
        if (trailsEntity.getTrailType() == 1 || trailsEntity.getTrailType() == 3) {
            // 照片与背景: trails[0] 按 TrailPhotoEntity 解析
            trailsEntity.getTrails().set(0, new Gson().fromJson(info.getJSONArray("trails").getString(0), TrailPhotoEntity.class));
        }
        switch (trailsEntity.getTrailType()) {
            case 0:
                // Every point is first sent pressed with the page color; then one copy per
                // distinct key is sent released. E.g. keys a, a, b give three down events and two
                // up events, the up events in hash order.
                if (trailsEntity.getTrails().size() > 0) {
                    HashMap<String, TrailEntity> trailHashMap = new HashMap<>();
                    for (TrailEntity trail : trailsEntity.getTrails()) {
                        trail.setColor(trailsEntity.getColor());
                        trail.setIsDown(true);
                        trailHashMap.put(trail.getKey(), trail);
                        receiveTrail(trail, trailsEntity.getPage());
                    }
                    for (String key : trailHashMap.keySet()) {
                        TrailEntity trail = trailHashMap.get(key);
                        trail.setIsDown(false);
                        receiveTrail(trail, trailsEntity.getPage());
                    }
                    trailHashMap.clear();
                    // The whole entity is forwarded after the per-point events.
                    receiveTrails(trailsEntity);
                }
                break;
            case 1:
                final TrailPhotoEntity photo = (TrailPhotoEntity) trailsEntity.getTrails().get(0);
                receivePhoto(photo, trailsEntity.getPage());
                receiveTrails(trailsEntity);
                break;
            case 3:
                final TrailPhotoEntity photoObject = (TrailPhotoEntity) trailsEntity.getTrails().get(0) ;
                photoObject.setColor(trailsEntity.getColor());
                receiveBg(photoObject);
                receiveTrails(trailsEntity);
                break;
            default:
                // Other types are commands; only those below 100 are also forwarded as a whole
                // entity, so own 200 to 299 commands reach receiveCommand alone.
                receiveCommand(trailsEntity.getPage(), trailsEntity.getTrailType(), trailsEntity.getColor(), trailsEntity.getUserId());
                if (trailsEntity.getTrailType() < 100) {
                    receiveTrails(trailsEntity);
                }
                break;
        }
    }

    /**
     * Posts one point to the UI thread; does nothing when no listener is set.
     */
    private void receiveTrail(final TrailEntity trail, final int page) {
        if (onTrailsChangeListener != null) {
            // 同一轨迹先按下后抬起: 交给界面线程时恢复当时的状态
            final boolean isDown = trail.getIsDown();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    trail.setIsDown(isDown);
                    onTrailsChangeListener.receiveTrail(trail, page);
                }
            });
        }
    }

    /**
     * The photo, background, command and batch callbacks below post to the UI thread the same way
     * and do nothing without a listener.
     */
    private void receivePhoto(final TrailPhotoEntity photo, final int page) {
        if (onTrailsChangeListener != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onTrailsChangeListener.receivePhoto(photo, page);
                }
            });
        }
    }

    private void receiveBg(final TrailPhotoEntity bg) {
        if (onTrailsChangeListener != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onTrailsChangeListener.receiveBg(bg);
                }
            });
        }
    }

    private void receiveCommand(final int page, final int type, final int color, final long userId) {
        if (onTrailsChangeListener != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onTrailsChangeListener.receiveCommand(page, type, color, userId);
                }
            });
        }
    }

    /**
     * Receives the same entity object whose points or photo were already passed to the earlier
     * callbacks.
     */
    private void receiveTrails(final TrailsEntity trails) {
        if (onTrailsChangeListener != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onTrailsChangeListener.receiveTrails(trails);
                }
            });
        }
    }
}
