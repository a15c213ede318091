/*
 * Returns true only for a string that is neither null nor of length zero.
 */
package cn.renrador.utils;

/**
 * 字符串工具
 */
public class StringUtil {
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
