/*
 * Builds each report endpoint's full URL by joining Config's global URL, its portal path and the
 * endpoint name. The tests also use these URLs as the preference keys under which unsent queries
 * are kept.
 */
package com.lanrenia.sdk.analy.data.source.remote;

import com.lanrenia.sdk.analy.data.Config;

public class GlobalAPI {

    /**
     * This runs once, when the class is first loaded, so Config must already hold its final
     * values; later changes never reach these constants.
     */
    private static final String BASE = Config.getUrlGlobal() + Config.mPortalAddressGlobal;

    public static final String DEVICE = BASE + "device";
    public static final String REGISTER = BASE + "register";
    public static final String RGT_TOURIST = BASE + "rgt_tourist";
    public static final String LOGIN = BASE + "login";
    public static final String LOGOUT = BASE + "logout";
    public static final String PAYMENT = BASE + "payment";
    public static final String ROLE_INFO = BASE + "role_info";
    public static final String VERSION_INFO = BASE + "version_info";
    public static final String ACTIVE = BASE + "active";
}
