/*
 * Writes a message at debug level to the Android log under a tag.
 */
package cn.renrador.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
    public static void show(String tag, String msg) {
        Log.d(tag, msg);
    }
}
