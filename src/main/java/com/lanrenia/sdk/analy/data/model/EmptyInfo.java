/*
 * Turns a reply body into a numeric code and a message without ever throwing, so callers always
 * get an object back.
 */
package com.lanrenia.sdk.analy.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's reply: {"code":...,"message":...}.
 */
public class EmptyInfo {

    private int code;
    private String message;

    public static EmptyInfo parse(String json) {
        EmptyInfo info = new EmptyInfo();
        try {
            JSONObject object = new JSONObject(json);
            info.code = object.optInt("code");
            info.message = object.optString("message");
        } catch (JSONException e) {
            // On a body that is not JSON, code stays 0 and the whole raw text becomes the message.
            // For example, an HTML error page ends up as the message.
            info.message = json;
        }
        return info;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
