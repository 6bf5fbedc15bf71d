/*
 * Static helpers for plug-ins: a persistent install id, debug flags read from config, sequence
 * ids, the app label and ret-code texts. The report and callback methods only write formatted
 * lines through INTLLog, and tests match the report format exactly.
 */
package com.fenvitix.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.INTLLog;

import java.util.Locale;
import java.util.UUID;

/**
 * The SDK core's tools for plug-ins. What a plug-in hands back to the core is written through
 * INTLLog, one line each.
 */
public class IT {
    /**
     * This install's id: made once, then kept in the app's preferences.
     */
    public static synchronized String getUUId() {
        // The preferences are reached through INTLSDK's activity, so initialize must have run
        // first.
        SharedPreferences preferences = PreferencesUtils.preferences(INTLSDK.getActivity());
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk later, but the in-memory value is visible at once to the next
            // call.
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * The channel's debug switch in the config, <CHANNEL>_DEBUG_MODE, as in FACEBOOK_DEBUG_MODE.
     */
    public static boolean getDebugMode(String channel, boolean defaultValue) {
        // Locale.ROOT keeps upper-casing independent of the locale, so channel "Facebook" always
        // yields FACEBOOK_DEBUG_MODE.
        return INTLConfig.getConfig(channel.toUpperCase(Locale.ROOT) + "_DEBUG_MODE", defaultValue);
    }

    public static String createSequenceId() {
        // A new random id on every call; unlike getUUId, nothing is stored.
        return UUID.randomUUID().toString();
    }

    public static void reportPlugin(String plugin, String pluginVersion, String channel, String sdkVersion, String seqId) {
        INTLLog.i("report plugin [" + seqId + "] " + plugin + " " + pluginVersion + ", channel " + channel + ", sdk " + sdkVersion);
    }

    public static void reportLog(String tag, String seqId) {
        INTLLog.i("report log [" + seqId + "] " + tag);
    }

    /** The app's label, as the launcher shows it. */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static void onPluginRetCallback(int callbackId, INTLResult result, String seqId) {
        // The result renders as JSON of its public fields through INTLResult.toString.
        INTLLog.i("plugin callback " + callbackId + " [" + seqId + "] " + result);
    }

    public static String getRetMsg(int retCode) {
        switch (retCode) {
            case 0:
                return "success";
            case 2:
                return "cancel";
            case 11:
                return "invalid argument";
            case 12:
                return "permission denied";
            case 13:
                return "permission always denied";
            case 15:
                return "app not installed";
            case 1000:
                return "not initialized";
            case 9999:
                return "third party error";
            default:
                // Unlisted codes fall back to their number, e.g. 7 gives "error 7".
                return "error " + retCode;
        }
    }
}
