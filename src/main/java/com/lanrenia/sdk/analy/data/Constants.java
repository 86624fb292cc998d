/*
 * Holds one fixed portal base address as a public constant.
 */
package com.lanrenia.sdk.analy.data;

public class Constants {

    public static final String mPortalHost = "https://portal.analytics.example/";
}
