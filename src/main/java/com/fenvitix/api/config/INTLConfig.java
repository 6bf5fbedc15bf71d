/*
 * Bridges a native configuration store, keyed by string and scoped by a project id, to Java. The
 * native methods do the storage and lookup. The Java overloads fill in PROJECT_INTL and turn the
 * string values into boolean, int or long. The constants are project ids, config key names and
 * authorization timeouts.
 */
package com.fenvitix.api.config;

import com.fenvitix.foundation.INTLLog;

import java.util.HashMap;

public class INTLConfig {
    public static final String PROJECT_INTL = "INTL";
    public static final String PROJECT_APAS = "APAS";

    public static final String AIHELP_ALWAYS_SHOW_HUMAN_SUPPORT = "AIHELP_ALWAYS_SHOW_HUMAN_SUPPORT";
    public static final String ADJUST_CHANNEL_START_EVENT_TOKEN_ANDROID = "ADJUST_CHANNEL_START_EVENT_TOKEN_ANDROID";
    public static final String ADJUST_REGISTER_EVENT_TOKEN_ANDROID = "ADJUST_REGISTER_EVENT_TOKEN_ANDROID";
    public static final String ADJUST_LOGIN_EVENT_TOKEN_ANDROID = "ADJUST_LOGIN_EVENT_TOKEN_ANDROID";
    public static final int WECHAT_AUTH_OVERTIME = 90;
    public static final int QQ_AUTH_OVERTIME = 90;
    public static final int DEFAULT_AUTH_OVERTIME = 45;
    public static final String ANALYTICS_AUTH_REPORT_ENABLE = "ANALYTICS_AUTH_REPORT_ENABLE";


    /**
     * jni 接口
     */
    public static native boolean setConfig(HashMap<String, String> config, String projectId);

    public static boolean setConfig(HashMap<String, String> config) {
        return setConfig(config, PROJECT_INTL);
    }

    public static native String getConfig(String key, String defaultValue, String projectId);

    /**
     * The boolean default is passed down as "1" or "0", and only an exact "1" comes back as true.
     * For example, a stored "true" or "yes" reads as false.
     */
    public static boolean getConfig(String key, boolean defaultValue) {
        String valueStr = defaultValue ? "1" : "0";
        valueStr = getConfig(key, valueStr);
        return "1".equals(valueStr);
    }

    /**
     * If the stored string is not a valid int, for example "abc", the parse throws and -1 is
     * returned, not defaultValue. A missing key still yields defaultValue through its string form.
     */
    public static int getConfig(String key, int defaultValue) {
        int ret = -1;
        String defaultValueStr = String.valueOf(defaultValue);
        try {
            String valueStr = getConfig(key, defaultValueStr);
            ret = Integer.parseInt(valueStr);
        } catch (NumberFormatException e) {
            INTLLog.d("catch exception : " + e.getMessage());
        }
        return ret;
    }

    /**
     * Works like the int form: a value that does not parse as a long yields -1.
     */
    public static long getConfig(String key, long defaultValue) {
        long ret = -1;
        String defaultValueStr = String.valueOf(defaultValue);
        try {
            String valueStr = getConfig(key, defaultValueStr);
            ret = Long.parseLong(valueStr);
        } catch (NumberFormatException e) {
            INTLLog.d("catch exception : " + e.getMessage());
        }
        return ret;
    }

    public static String getConfig(String key, String defaultValue) {
        return getConfig(key, defaultValue, PROJECT_INTL);
    }

    /**
     * Unlike getConfig(String, boolean), the conversion to boolean happens on the native side, so
     * the "1" rule above does not apply here.
     */
    public static native boolean getBool(String key, boolean defaultValue, String projectId);

    public static boolean getBool(String key, boolean defaultValue) {
        return getBool(key, defaultValue, PROJECT_INTL);
    }

    public static native String getString(String key, String defaultValue, String projectId);

    public static String getString(String key, String defaultValue) {
        return getString(key, defaultValue, PROJECT_INTL);
    }

    public static native void setProjectID(String project_id);

    public static native boolean isINTLProductionEnvironment();

    public static native String getTwitterUrl();

    public static native String getJSSDKCommonWebDomainUrl(String mainDomain);
}
