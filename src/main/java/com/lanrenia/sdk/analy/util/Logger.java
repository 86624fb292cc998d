/*
 * Writes SDK log lines under the tag Config.IDENTIFY. Debug lines appear only while Config.DEBUG
 * is true, while warnings and errors are always written.
 */
package com.lanrenia.sdk.analy.util;

import android.util.Log;

import com.lanrenia.sdk.analy.data.Config;

public class Logger {

    public static void d(String msg) {
        if (Config.DEBUG) {
            Log.d(Config.IDENTIFY, msg);
        }
    }

    public static void w(String msg) {
        Log.w(Config.IDENTIFY, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(Config.IDENTIFY, msg, t);
    }
}
