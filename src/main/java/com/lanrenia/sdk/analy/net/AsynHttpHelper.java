/*
 * Each request gets its own unpooled thread. That thread opens the connection, reads the whole
 * body into memory and then calls the callback itself, so callbacks can run at the same time as
 * one another and never on the caller's thread. The two get overloads differ only in whether a
 * query built by URLUtil.map2get is added before sending.
 */
package com.lanrenia.sdk.analy.net;

import com.lanrenia.sdk.analy.data.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * GETs off the calling thread. The callback gets the url that was passed in as its path, and the
 * body of an HTTP 200 as a String; anything else is a failure.
 */
public class AsynHttpHelper {

    public static void get(String url, Map<String, String> params, ResultCallback callback) {
        // The query is added as given. For example, url …/login with {uid=a} requests
        // …/login?uid=a, while the callback still sees …/login.
        request(url, url + URLUtil.map2get(params), callback);
    }

    public static void get(String url, ResultCallback callback) {
        request(url, url, callback);
    }

    /**
     * There is no queue, so nine quick calls start nine threads and their replies may arrive in
     * any order.
     */
    private static void request(final String path, final String url, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = read(url);
                } catch (IOException e) {
                    callback.onFailure(path, e);
                    return;
                }
                // This call is outside the try, so an exception thrown by the callback is not
                // turned into onFailure.
                callback.onResponse(path, body);
            }
        }).start();
    }

    private static String read(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(Config.mTimeout);
            conn.setReadTimeout(Config.mTimeout);
            // Every status except 200, including other 2xx codes, throws before the body is read,
            // so the caller gets onFailure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the reply declares.
            return out.toString("UTF-8");
        } finally {
            // Runs whether the body was read or the status check threw.
            conn.disconnect();
        }
    }
}
