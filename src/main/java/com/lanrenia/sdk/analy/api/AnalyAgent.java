/*
 * Holds the settings that a caller fills in once and passes to each report call; the fields are
 * public and nothing checks them.
 */
package com.lanrenia.sdk.analy.api;

import android.content.Context;

public class AnalyAgent {

    /**
     * What every report is built from: the app's context, id, channel and signing key.
     */
    public static class AnalyConfig {
        public Context mCxt;
        public String mAppID;
        public String mChannelID;
        public String mTGkey;
    }
}
