/*
 * Reports analytics events (device, registration, login, logout, payment, role, version and
 * activity) to the global endpoints as signed GET requests. Each event method builds a parameter
 * map from the AnalyAgent.AnalyConfig (app ID, channel, sign key and context) plus its own
 * arguments, stamps the time in milliseconds, signs the map, appends the stored click ID and
 * passes the map to sendRequest. A failed request is saved to shared preferences under its path.
 * remedyData runs after device, logout, payment and roleInfo; it resends saved register, payment
 * and role-info requests and deletes each one once the server answers with code 200.
 */
package com.lanrenia.sdk.analy.data.source.remote;

import android.text.TextUtils;

import com.lanrenia.sdk.analy.api.AnalyAgent;
import com.lanrenia.sdk.analy.data.Config;
import com.lanrenia.sdk.analy.data.model.EmptyInfo;
import com.lanrenia.sdk.analy.net.AsynHttpHelper;
import com.lanrenia.sdk.analy.net.ResultCallback;
import com.lanrenia.sdk.analy.net.URLUtil;
import com.lanrenia.sdk.analy.util.Logger;
import com.lanrenia.sdk.analy.util.SPUtil;
import com.lanrenia.sdk.analy.util.Util;

import java.util.HashMap;
import java.util.Map;

public class GlobalAgent {

    private static GlobalAgent INSTANCE;

    public static final String TAG = "GlobalAgent";

    private GlobalAgent() {

    }

    /**
     * Creates the single shared instance lazily, with a check, then a lock on the class, then a
     * second check, so two threads that arrive together don't both construct it.
     */
    public static GlobalAgent getInstance() {
        if (INSTANCE == null) {
            synchronized (GlobalAgent.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GlobalAgent();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Only logs the outcome: code 200 counts as success, -103 is logged as debug, and any other
     * code is logged as a warning together with the url. Nothing is returned, so callers can't
     * tell whether delivery worked.
     */
    public void sendRequest(final AnalyAgent.AnalyConfig config, final String url, final Map<String, String> params) {
        AsynHttpHelper.get(url, params, new ResultCallback() {
            @Override
            public void onResponse(String path, Object result) {
                EmptyInfo emptyInfo = EmptyInfo.parse((String) result);
                if (emptyInfo.getCode() == 200) {
                    Logger.d(path + " collection success");
                } else if (emptyInfo.getCode() == -103) {
                    Logger.d(emptyInfo.getMessage());
                } else {
                    Logger.w(url + "," + emptyInfo.getMessage());
                }
            }

            @Override
            public void onFailure(String path, Throwable t) {
                Logger.e(path, t);
                // The parameters are flattened into a query string by URLUtil.map2get and stored
                // with the path as the key. remedyData looks only at the keys GlobalAPI.REGISTER,
                // PAYMENT and ROLE_INFO and resends the stored string as key + value.
                SPUtil.save(config.mCxt, path, URLUtil.map2get(params));
            }
        });
    }


    public void device(final AnalyAgent.AnalyConfig config, String imeiID, String imei, String mac, String androidId, String deviceBrand) {

        Map<String, String> params = new HashMap<>();
        params.put("gid", config.mAppID);
        params.put("channel", config.mChannelID);
        params.put("device", imeiID);
        params.put("os", Config.URL_PARAM_OS);
        params.put("imei", imei);
        params.put("mac", mac);
        params.put("androidid", androidId);
        params.put("time", System.currentTimeMillis() + "");
        // The sign covers only the entries put so far. click_id is added next, so it stays outside
        // the signature input, and moving it above this line would change the sign the server
        // receives; every event method keeps this order.
        params.put("sign", Util.getSign(params, config.mTGkey));
        // When no click ID has been stored under Config.SPKEY_CLICK_ID, an empty string is sent.
        params.put("click_id", (String) SPUtil.get(config.mCxt, Config.SPKEY_CLICK_ID, ""));

        // Device, logout, payment and roleInfo each follow their own report with remedyData, so
        // saved failures get another attempt on these events.
        sendRequest(config, GlobalAPI.DEVICE, params);

        // 补偿数据
        remedyData(config);
    }

    /**
     * Failures of this report are one of the three kinds that remedyData resends.
     */
    public void register(AnalyAgent.AnalyConfig config, String imeiID, String account, String nickname, String regType, String nickZone, String nickBirth) {

        Map<String, String> params = new HashMap<>();
        params.put("gid", config.mAppID);
        params.put("uid", account);
        params.put("username", nickname);
        params.put("reg_type", regType);
        params.put("area", nickZone);
        params.put("device", imeiID);
        params.put("channel", config.mChannelID);
        params.put("os", Config.URL_PARAM_OS);
        params.put("time", System.currentTimeMillis() + "");
        params.put("sign", Util.getSign(params, config.mTGkey));
        params.put("click_id", (String) SPUtil.get(config.mCxt, Config.SPKEY_CLICK_ID, ""));

        sendRequest(config, GlobalAPI.REGISTER, params);
    }

    /**
     * Sends to RGT_TOURIST with login_type fixed to "2". remedyData reads only the REGISTER,
     * PAYMENT and ROLE_INFO keys, so it does not pick this report up again.
     */
    public void rgtByTourist(AnalyAgent.AnalyConfig config, String imeiID, String account, String nickname, String nickSex) {

        Map<String, String> params = new HashMap<>();
        params.put("gid", config.mAppID);
        params.put("uid", account);
        params.put("username", nickname);
        params.put("login_type", "2");
        params.put("device", imeiID);
        params.put("channel", config.mChannelID);
        params.put("os", Config.URL_PARAM_OS);
        params.put("time", System.currentTimeMillis() + "");
        params.put("sign", Util.getSign(params, config.mTGkey));
        params.put("click_id", (String) SPUtil.get(config.mCxt, Config.SPKEY_CLICK_ID, ""));

        sendRequest(config, GlobalAPI.RGT_TOURIST, params);
    }

    /**
     * Has the same shape as register, but login_type comes from the caller and no area is sent.
     */
    public void login(AnalyAgent.AnalyConfig config, String imeiID, String account, String nickname, String loginType, String nickZone) {

        Map<String, String> params = new HashMap<>();
        params.put("gid", config.mAppID);
        params.put("uid", account);
        params.put("username", nickname);
        params.put("login_type", loginType);
        params.put("device", imeiID);
        params.put("channel", config.mChannelID);
        params.put("os", Config.URL_PARAM_OS);
        params.put("time", System.currentTimeMillis() + "");
        params.put("sign", Util.getSign(params, config.mTGkey));
        params.put("click_id", (String) SPUtil.get(config.mCxt, Config.SPKEY_CLICK_ID, ""));

        sendRequest(config, GlobalAPI.LOGIN, params);
    }

    /**
     * Unlike the other reports, this one adds no os parameter.
     */
    public void logout(AnalyAgent.AnalyConfig config, String imeiID, String account, String nickname, String zone) {

        Map<String, String> params = new HashMap<>();
        params.put("gid", config.mAppID);
        params.put("channel", config.mChannelID);
        params.put("uid", account);
        params.put("username", nickname);
        params.put("device", imeiID);
        params.put("time", System.currentTimeMillis() + "");
        params.put("sign", Util.getSign(params, config.mTGkey));
        params.put("click_id", (String) SPUtil.get(config.mCxt, Config.SPKEY_CLICK_ID, ""));

        sendRequest(config, GlobalAPI.LOGOUT, params);

        // 补偿数据
        remedyData(config);
    }

    public void payment(AnalyAgent.AnalyConfig config, String imeiID, String account, String nickname, String transactionId, String sku, String amount, String currency, String roleId, String serverId, String channel) {

        Map<String, String> params = new HashMap<>();
        params.put("uid", account);
        params.put("username", nickname);
        params.put("gid", config.mAppID);
        params.put("orderid", transactionId);
        params.put("paymoney", amount);
        params.put("channel", config.mChannelID);
        params.put("device", imeiID);
        params.put("cp_role_id", roleId);
        params.put("product_id", sku);
        params.put("currency_code", currency);
        params.put("time", System.currentTimeMillis() + "");
        params.put("sign", Util.getSign(params, config.mTGkey));
        // sid is put after the sign, so the server ID is not covered by it, while orderid,
        // paymoney and product_id are.
        params.put("sid", serverId);
        params.put("click_id", (String) SPUtil.get(config.mCxt, Config.SPKEY_CLICK_ID, ""));

        sendRequest(config, GlobalAPI.PAYMENT, params);

        // 补偿数据
        remedyData(config);
    }

	/**
	 * Role reports send no channel and no device.
	 */
	public void roleInfo(AnalyAgent.AnalyConfig config, String account, String nickname, String serverId, String roleId,
            String roleName,
            String level,
            String rating,
            String vip) {

        Map<String, String> params = new HashMap<>();
        params.put("gid", config.mAppID);
        params.put("uid", account);
        params.put("username", nickname);
        params.put("sid", serverId);
		params.put("cp_role_id", roleId);
        params.put("level", level);
        params.put("time", System.currentTimeMillis() + "");
        params.put("sign", Util.getSign(params, config.mTGkey));
        // roleName is the only value passed through URLUtil.encode. Like vip_level and click_id,
        // it is added after the sign and is not part of the signed set.
        params.put("role", URLUtil.encode(roleName));
		params.put("vip_level", vip);
        params.put("click_id", (String) SPUtil.get(config.mCxt, Config.SPKEY_CLICK_ID, ""));

        sendRequest(config, GlobalAPI.ROLE_INFO, params);

        // 补偿数据
        remedyData(config);
    }

	/**
	 * Sends the caller's SDK version (sdkCode as a decimal string, plus sdkName) alongside this
	 * SDK's own compiled version from Config, for example cpssdk_vercode 2201.
	 */
	public void versionInfo(AnalyAgent.AnalyConfig config, String deviceId, int sdkCode, String sdkName,
			String deviceCode) {

        Map<String, String> params = new HashMap<>();
        params.put("gid", config.mAppID);
        params.put("channel", config.mChannelID);
		params.put("device_uuid", deviceId);
        params.put("sdk_vercode", sdkCode + "");
		params.put("sdk_vername", sdkName);
        params.put("cpssdk_vercode", Config.VERSION_CODE + "");
        params.put("cpssdk_vername", Config.VERSION_NAME);
        params.put("os", Config.URL_PARAM_OS);
        params.put("time", System.currentTimeMillis() + "");
        params.put("sign", Util.getSign(params, config.mTGkey));
        params.put("click_id", (String) SPUtil.get(config.mCxt, Config.SPKEY_CLICK_ID, ""));

        sendRequest(config, GlobalAPI.VERSION_INFO, params);
    }

    /**
     * The device ID goes under device_id here, while the other reports use device.
     */
    public void active(AnalyAgent.AnalyConfig config, String imeiID, String account, String nickname, String type, String nickZone) {

        Map<String, String> params = new HashMap<>();
        params.put("gid", config.mAppID);
        params.put("channel", config.mChannelID);
        params.put("uid", account);
        params.put("username", nickname);
        params.put("active_type", type);
        params.put("device_id", imeiID);
        params.put("os", Config.URL_PARAM_OS);
        params.put("time", System.currentTimeMillis() + "");
        params.put("sign", Util.getSign(params, config.mTGkey));
        params.put("click_id", (String) SPUtil.get(config.mCxt, Config.SPKEY_CLICK_ID, ""));
		
        sendRequest(config, GlobalAPI.ACTIVE, params);
    }

    /**
     * 补偿数据
     */
    public void remedyData(final AnalyAgent.AnalyConfig config) {
        // Reads the one saved query string for each of the three retryable endpoints; an empty
        // string means nothing is pending.
        Map<String, String> mapTemp = new HashMap<>();
        mapTemp.put(GlobalAPI.REGISTER, (String) SPUtil.get(config.mCxt, GlobalAPI.REGISTER, ""));
        mapTemp.put(GlobalAPI.PAYMENT, (String) SPUtil.get(config.mCxt, GlobalAPI.PAYMENT, ""));
        mapTemp.put(GlobalAPI.ROLE_INFO, (String) SPUtil.get(config.mCxt, GlobalAPI.ROLE_INFO, ""));

        for (final Map.Entry<String, String> entry : mapTemp.entrySet()) {
            final String key = entry.getKey();
            String value = entry.getValue();
            // Endpoints with nothing saved are skipped, so a call with no pending data sends no
            // requests.
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            // The URL is rebuilt by appending the stored string to the endpoint key, so the saved
            // value must be exactly the query part that URLUtil.map2get produced.
            AsynHttpHelper.get(key + value, new ResultCallback() {
                @Override
                public void onResponse(String path, Object result) {
                    EmptyInfo emptyInfo = EmptyInfo.parse((String) result);
                    if (emptyInfo.getCode() == 200) {
                        Logger.d(key + " remedy success");
                        // Only an answer with code 200 deletes the saved entry. Any other code, or
                        // a transport failure, leaves it in place for the next remedyData call.
                        SPUtil.remove(config.mCxt, key);
                    } else {
                        Logger.w(emptyInfo.getMessage());
                    }
                }

                @Override
                public void onFailure(String path, Throwable t) {
                    Logger.e(path, t);
                }
            });
        }
    }
}
