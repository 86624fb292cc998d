/*
 * Holds the SDK's static settings: the shared-preference file and key names, the compiled SDK
 * version pair, and the pieces from which endpoint URLs are built. The getUrl methods join a host
 * with fixed path segments each time they are called, so a change to Constants.mPortalHost shows
 * up in later calls.
 */
package com.lanrenia.sdk.analy.data;

public class Config {

    public static boolean DEBUG = false;


    public static final String PREFSNAME = "YXKJ_CPS_PREFS";

    /**
     * Preference keys under which an SDK version name and code are stored, separate from
     * VERSION_NAME and VERSION_CODE below, which are compiled in.
     */
    public final static String SPKEY_SDK_VERSIONNAME = "SPKEY_SDK_VERSIONNAME";
    public final static String SPKEY_SDK_VERSIONCODE = "SPKEY_SDK_VERSIONCODE";

    public final static String SPKEY_CLICK_ID = "YXKJ_CLICK_ID";

    // 设备信息存储key
    public static final String SPKEY_DEVICE_IMEI = "YXKJ_DEVICE_IMEI";
    public static final String SPKEY_DEVICE_MAC = "YXKJ_DEVICE_MAC";
    public static final String SPKEY_DEVICE_UUID = "YXKJ_DEVICE_UUID";
    public static final String SPKEY_DEVICE_OAID = "YXKJ_DEVICE_OAID";
    public static final String SPKEY_DEVICE_ANDROIDID = "YXKJ_DEVICE_ANDROIDID";
    public static final String SPKEY_DEVICE_IP = "YXKJ_DEVICE_IP";

	public static final String SPKEY_UNIQUEDID = "YXKJ_DEVICE_UNIQUEDID";
    /**
     * Sent by versionInfo as cpssdk_vername and cpssdk_vercode, so the pair should change
     * together, for example "2.2.1" with 2201.
     */
    public static final String VERSION_NAME = "2.2.1";
    public static final int VERSION_CODE = 2201;

    public static String IDENTIFY = "YXKJ_CPS";
    public static final String URL_PARAM_OS = "android";

    public static String getUrlTG() {
        return Constants.mPortalHost;
    }

    public static String getUrlTparty() {
        return Constants.mPortalHost + Config.mPortalAddressTparty;
    }

    public static String getUrlH5() {
        return Constants.mPortalHost + Config.mPortalAddressH5;
    }

    /**
     * When the JVM system property analy.url.global is set, it replaces the whole base URL;
     * otherwise the https protocol is put in front of the global host.
     */
    public static String getUrlGlobal() {
        return System.getProperty("analy.url.global", mPortalProtocol + mPortalHost_Global);
	}
	
	private static final String mDirectory = "";

    private static final String mPortalProtocol = "https://";

    public static final String mPortalAddressTparty = "mcv_third/" + mDirectory + "index.php/";

	public static final String mPortalAddressH5 = "h5tj/" + mDirectory
			+ "index.php/";

	public static final String mPortalAddressGlobal = mDirectory + "";

	public static final String mPortalPort = "";

	/**
	 * The condition is the constant false, so the second host literal is the one used.
	 */
	private static final String mPortalHost_Global = false ? "testapi.analytics.example/"
			: "api.analytics.example/";

	public static String getDefaultChannel() {
		return "unknown";
	}

	/**
	 * Left non-final, so callers can change it at runtime.
	 */
	public static int mTimeout = 9000;
}
