/*
 * Builds query strings and form-encodes single values; map2get never encodes, so callers pass
 * values through encode first when needed.
 */
package com.lanrenia.sdk.analy.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class URLUtil {

    /**
     * "?k1=v1&k2=v2..." with the values as they are.
     */
    public static String map2get(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Pairs come out in the map's iteration order. An empty map gives "", so get(url,
            // emptyMap) requests url unchanged; a TreeMap {b=2, a=1} gives "?a=1&b=2".
            sb.append(sb.length() == 0 ? "?" : "&").append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    public static String encode(String value) {
        try {
            // Form encoding turns a space into "+", so "Hero One" is sent as "Hero+One".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is required on every Java platform, so this fallback does not run in practice.
            return value;
        }
    }
}
