/*
 * Builds a TikTok Business SDK configuration from the static flags in TikTokEventInitViewModel and
 * two INTLConfig switches, initializes the SDK, and then logs registration and login events
 * through it. InitTikTokEvent has to run before the track methods. When initWithCallback is set,
 * the success path starts tracking, and both outcomes go to the static tikTokEventInterface
 * listener if one is assigned. Otherwise initialization starts without a callback and no listener
 * is told anything.
 */
package com.fenvitix.analytics;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.INTLLog;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;

public class TikTokEvent {
    /**
     * Optional listener shared by all calls. It is read only when the init callback fires, so it
     * must be assigned before InitTikTokEvent for outcomes to reach it. While null, outcomes are
     * only logged.
     */
    public static TikTokEventInterface tikTokEventInterface;


    public static void InitTikTokEvent(Activity activity, String appId, String ttAppId) {
        INTLLog.i("InitTikTokEventSDK start AppId:" + appId + ",TTAppId:" + ttAppId);
        // The activity is used only to reach its application context.
        TikTokBusinessSdk.TTConfig ttConfig = new TikTokBusinessSdk.TTConfig(activity.getApplicationContext())
                .setAppId(appId)
                .setTTAppId(ttAppId);
        // The log level is fixed at DEBUG whatever the debug-mode switch below says.
        ttConfig.setLogLevel(TikTokBusinessSdk.LogLevel.DEBUG);

        // Each of these six flags defaults to true, so a feature is turned off only if its flag
        // was cleared before this call.
        if (!TikTokEventInitViewModel.autoEvent) {
            ttConfig.disableAutoEvents();
        }
        if (!TikTokEventInitViewModel.loggingStatus) {
            ttConfig.disableInstallLogging();
        }
        if (!TikTokEventInitViewModel.launchStatus) {
            ttConfig.disableLaunchLogging();
        }
        if (!TikTokEventInitViewModel.retentionStatus) {
            ttConfig.disableRetentionLogging();
        }
        if (!TikTokEventInitViewModel.advertiserIDCollectionEnable) {
            ttConfig.disableAdvertiserIDCollection();
        }
        if (!TikTokEventInitViewModel.Metrics) {
            ttConfig.disableMonitor();
        }
        // Debug mode and automatic IAP tracking are read from INTLConfig under the INTL project,
        // and the view-model flags serve only as fallback defaults. The other switches come
        // straight from the flags.
        if (INTLConfig.getBool("TIKTOK_EVENT_DEBUG_MODE", TikTokEventInitViewModel.debugModeSwitch, INTLConfig.PROJECT_INTL)) {
            INTLLog.i("TikTokEventSDK debug mode enabled");
            ttConfig.openDebugMode();
        }
        if (TikTokEventInitViewModel.lduModeSwitch) {
            ttConfig.enableLimitedDataUse();
        }
        if (INTLConfig.getBool("TIKTOK_EVENT_AUTO_IAP_TRACK", TikTokEventInitViewModel.autoIapTrack, INTLConfig.PROJECT_INTL)) {
            INTLLog.i("TikTokEventSDK autoIapTrack success");
            ttConfig.enableAutoIapTrack();
        } else {
            INTLLog.i("TikTokEventSDK autoIapTrack disabled");
        }
        if (TikTokEventInitViewModel.initWithCallback) {
            TikTokBusinessSdk.initializeSdk(ttConfig, new TikTokBusinessSdk.TTInitCallback() {
                @Override
                public void success() {
                    INTLLog.i("InitTikTokEventSDK success");
                    Log.i("initTiktokEventSuccess", "success");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        WebSettings.getDefaultUserAgent(TikTokBusinessSdk.getApplicationContext());
                    }
                    // Tracking is started only on this success path; the no-callback branch calls
                    // initializeSdk without startTrack.
                    TikTokBusinessSdk.startTrack();
                    if (TikTokEvent.tikTokEventInterface != null) {
                        TikTokEvent.tikTokEventInterface.initSuccess(ttConfig);
                    }
                }

                @Override
                public void fail(int code, String msg) {
                    INTLLog.i("InitTikTokEventSDK fail code:" + code + ", msg:" + msg);
                    Log.e("initTiktokEventError", "code:" + code + ", msg:" + msg);
                    if (TikTokEvent.tikTokEventInterface != null) {
                        TikTokEvent.tikTokEventInterface.initFail(code, msg);
                    }
                }
            });
        } else {
            TikTokBusinessSdk.initializeSdk(ttConfig);
        }
        // The crash listener is registered in both branches, right after initialization is
        // requested, and it only logs the thread name and throwable.
        TikTokBusinessSdk.setOnCrashListener((t, e) -> {
            Log.i("TikTokBusinessSdk", "setOnCrashListener" + t.getName(), e);
        });
    }

    /**
     * No check is made that InitTikTokEvent has run; the event is passed straight to the SDK.
     */
    public static void trackRegistrationEvent() {
        INTLLog.i("TikTokEvent trackRegistrationEvent");
        TikTokBusinessSdk.trackTTEvent(EventName.REGISTRATION);
    }

    public static void trackLoginEvent() {
        INTLLog.i("TikTokEvent trackLoginEvent");
        TikTokBusinessSdk.trackTTEvent(EventName.LOGIN);
    }
}
