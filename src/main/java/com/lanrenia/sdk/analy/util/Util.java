/*
 * Produces the sign value for a report; GlobalAgentTest.signed recomputes it the same way to check
 * each request.
 */
package com.lanrenia.sdk.analy.util;

import com.lanrenia.sdk.analy.net.URLUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class Util {

    /**
     * Lowercase hex MD5 of "k1=v1&k2=v2..." sorted by key, with the key appended.
     */
    public static String getSign(Map<String, String> params, String key) {
        // The TreeMap makes the result independent of the caller's map order, and the leading "?"
        // from map2get is stripped. For example, {time=1, gid=a} with key k hashes
        // "gid=a&time=1k". Values are hashed as given, so encoding them before rather than after
        // signing changes the sign.
        String text = URLUtil.map2get(new TreeMap<>(params)).replaceFirst("^\\?", "") + key;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Formatting each byte with %02x keeps leading zeros, so the result is always 32
                // characters long.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
