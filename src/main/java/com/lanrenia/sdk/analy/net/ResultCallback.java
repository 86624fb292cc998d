/*
 * Receives one request's outcome on the worker thread; at most one of the two methods fires per
 * request.
 */
package com.lanrenia.sdk.analy.net;

public interface ResultCallback {

    void onResponse(String path, Object result);

    void onFailure(String path, Throwable t);
}
