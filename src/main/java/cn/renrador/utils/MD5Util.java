/*
 * Computes an MD5 digest of a string's UTF-8 bytes, or of raw bytes, and returns it as 32
 * lowercase hex characters.
 */
package cn.renrador.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具: 小写十六进制摘要
 */
public class MD5Util {
    public static String getMD5String(String value) {
        return getMD5String(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String getMD5String(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // %02x prints a negative byte as unsigned, so -1 becomes "ff" and 10 becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }
}
