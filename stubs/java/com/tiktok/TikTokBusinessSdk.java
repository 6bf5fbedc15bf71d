// Stand-in for TikTok's Business SDK (an ad service, not served here): initializeSdk checks the
// ids it is given and answers success or fail; it keeps the session, and the identity, the logout
// and the tracked events are written as log lines (tag TikTokBusinessSdk).
package com.tiktok;

import android.content.Context;
import android.util.Log;

import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;

import java.util.UUID;

public class TikTokBusinessSdk {
    public static final String LOG_TAG = "TikTokBusinessSdk";
    private static TTConfig config;
    private static String sessionId;
    private static CrashListener crashListener;

    public enum LogLevel { DEBUG }

    public interface TTInitCallback {
        void success();

        void fail(int code, String msg);
    }

    public interface CrashListener {
        void onCrash(Thread thread, Throwable ex);
    }

    public static class TTConfig {
        final Context context;
        String appId = "";
        String ttAppId = "";
        LogLevel logLevel;
        /**
         * These flags are only kept and printed here; none changes what the calls below do, unlike
         * the SDK, where they turn its tracking features off or on.
         */
        boolean autoEvents = true, installLogging = true, launchLogging = true, retentionLogging = true,
                advertiserIdCollection = true, monitor = true, debugMode, limitedDataUse, autoIapTrack;

        public TTConfig(Context context) {
            this.context = context;
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }

        public void setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
        }

        public void disableAutoEvents() {
            autoEvents = false;
        }

        public void disableInstallLogging() {
            installLogging = false;
        }

        public void disableLaunchLogging() {
            launchLogging = false;
        }

        public void disableRetentionLogging() {
            retentionLogging = false;
        }

        public void disableAdvertiserIDCollection() {
            advertiserIdCollection = false;
        }

        public void disableMonitor() {
            monitor = false;
        }

        public void openDebugMode() {
            debugMode = true;
        }

        public void enableLimitedDataUse() {
            limitedDataUse = true;
        }

        public void enableAutoIapTrack() {
            autoIapTrack = true;
        }

        @Override
        public String toString() {
            return "appId=" + appId + ", ttAppId=" + ttAppId + ", logLevel=" + logLevel + ", autoEvents=" + autoEvents
                    + ", installLogging=" + installLogging + ", launchLogging=" + launchLogging
                    + ", retentionLogging=" + retentionLogging + ", advertiserIdCollection=" + advertiserIdCollection
                    + ", monitor=" + monitor + ", debugMode=" + debugMode + ", limitedDataUse=" + limitedDataUse
                    + ", autoIapTrack=" + autoIapTrack;
        }
    }

    public static void initializeSdk(TTConfig ttConfig) {
        initializeSdk(ttConfig, null);
    }

    /** The app id must be given and the TikTok app id must be a number. */
    public static void initializeSdk(TTConfig ttConfig, TTInitCallback callback) {
        Log.i(LOG_TAG, "initializeSdk " + ttConfig);
        if (ttConfig.appId.isEmpty() || !ttConfig.ttAppId.matches("\\d+")) {
            Log.e(LOG_TAG, "initializeSdk failed: invalid app id");
            if (callback != null) {
                callback.fail(1, "invalid app id");
            }
            return;
        }
        config = ttConfig;
        sessionId = UUID.randomUUID().toString();
        if (callback != null) {
            callback.success();
        }
    }

    public static Context getApplicationContext() {
        return config.context;
    }

    public static void startTrack() {
        // Only logs here; the SDK starts sending events at this point.
        Log.i(LOG_TAG, "startTrack");
    }

    public static void setOnCrashListener(CrashListener listener) {
        crashListener = listener;
    }

    public static void trackTTEvent(EventName eventName) {
        Log.i(LOG_TAG, "track " + eventName);
    }

    public static void trackTTEvent(TTBaseEvent event) {
        Log.i(LOG_TAG, "track " + event);
    }

    public static String getSessionID() {
        return sessionId;
    }

    public static void identify(String externalId, String externalUserName, String phoneNumber, String email) {
        // Only the external id is logged; the other arguments are dropped here.
        Log.i(LOG_TAG, "identify " + externalId);
    }

    public static void logout() {
        Log.i(LOG_TAG, "logout");
    }
}
