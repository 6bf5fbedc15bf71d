/*
 * Creates a shared LINE API client from the configured channel id and reports the LINE plugin.
 * initialize needs INTLSDK to have an activity. It builds lineApiClient only while the field is
 * null and the LINE_CHANNEL_ID config value is non-empty, so later calls keep the first client.
 * The plugin report runs on every call that has an activity, even when no client was built. Its
 * version string comes from getLineSDKVersion, which getSDKVersion also uses and logs.
 */
package com.fenvitix.common;

import android.app.Activity;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;

public class LineUtil {

    /**
     * Stays null until initialize finds both an activity and a non-empty channel id, so callers
     * must check it before use.
     */
    public static LineApiClient lineApiClient;
    public static final String INTL_LINE_PLUGIN = "INTLLine";
    public static final String LINE_CHANNEL_APPID = "LINE_CHANNEL_ID";
    public static final String INTL_LINE_CHANNEL = "Line";
    public static final int INTL_LINE_CHANNELID = 14;
    public static final String LINE_CHECK_SDK_VERSION_ENABLE = "LINE_CHECK_SDK_VERSION_ENABLE";
    public static final String LINE_PACKAGE_NAME = "jp.naver.line.android";

    public static String getLineChannelID() {
        return INTLConfig.getConfig(LINE_CHANNEL_APPID, "");
    }

    public static boolean checkSDKVersionIsEnable() {
        // Defaults to true when the key is not configured.
        return INTLConfig.getConfig(LINE_CHECK_SDK_VERSION_ENABLE, true);
    }

    public static String getLineSDKVersion(String tag) {
        String lineVersion = "";
        try {
            // 获取 LINE SDK 版本号
            lineVersion = "5.10.1";
        } catch (Exception e) {
            INTLLog.e("[ " + tag + " ] catch exception : " + e.getMessage());
        }
        return lineVersion;
    }

    public static void initialize(String tag){
        Activity activity = INTLSDK.getActivity();
        if (activity != null) {
            if (lineApiClient == null) {
                // Each getLineChannelID call reads the config again. An empty value leaves the
                // client null, so a later initialize call can try again.
                if (EmptyUtils.isEmpty(getLineChannelID())) {
                    INTLLog.i("[ " + tag + " ] config LINE_CHANNEL_ID is empty !");
                } else {
                    INTLLog.i("[ " + tag + " ] LINE_CHANNEL_ID is " + getLineChannelID());
                    lineApiClient = new LineApiClientBuilder(activity,
                            getLineChannelID()).build();
                }
            }
            // 上报当前渠道版本信息
            IT.reportPlugin(INTL_LINE_PLUGIN, "1.29.02.061", INTL_LINE_CHANNEL,
                    getLineSDKVersion(tag), tag);
        } else {
            INTLLog.e("[ " + tag + " ]must execute INTLSDK.initialize() first !!!");
        }
    }

    public static String getSDKVersion(String tag){
        String sdkVersion = getLineSDKVersion(tag);
        INTLLog.e("[ " + tag + " ] sdkVersion : " + sdkVersion);
        return sdkVersion;
    }
}
