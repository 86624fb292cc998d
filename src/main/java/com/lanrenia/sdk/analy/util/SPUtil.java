/*
 * Stores and reads string entries in a private preferences file. Both the value and the default
 * are cast to String, so any other type throws ClassCastException. A null default is returned as
 * null when the key is absent.
 */
package com.lanrenia.sdk.analy.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrenia.sdk.analy.data.Config;

/**
 * String values in the SharedPreferences named Config.PREFSNAME.
 */
public class SPUtil {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Config.PREFSNAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, Object value) {
        // apply() updates the in-memory copy at once and writes to disk later, so a get right
        // after save already sees the new value.
        prefs(context).edit().putString(key, (String) value).apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        return prefs(context).getString(key, (String) defaultValue);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
