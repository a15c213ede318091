/*
 * Stand-in for Aliyun's MQTT signature tool, which no registry serves (see README): the MQTT
 * password is the Base64 HMAC-SHA1 of the text under the secret key.
 */
package com.aliyun.openservice.ons.mqtt.tool;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MacSignature {
    public static String macSignature(String text, String secretKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
