/*
 * Holds the SDK's static Android state: the activity passed to initialize, the activity resumed
 * last, and the handlers of activity results. initialize must run before getActivity is non-null,
 * and the host must forward its activity callbacks here. Only onActivityResult relays to handlers;
 * the other forwards just log. The nested classes delegate deep links and config lookups to
 * INTLDeepLink and INTLConfig.
 */
package com.fenvitix.api;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.deeplink.INTLDeepLink;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.INTLLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Java entry of the SDK. getActivity is the activity given to initialize, getActivityCur the one
 * resumed last. What goes on to the native core is written through INTLLog.
 */
public class INTLSDK {
    private static Activity sActivity;
    private static Activity sActivityCur;
    private static Application sApplication;
    /**
     * Copy-on-write, so a handler registered while results are being dispatched neither disturbs
     * nor joins the iteration in progress.
     */
    private static final List<IActivityEventHandler> sActivityEventHandlers = new CopyOnWriteArrayList<>();

    public static void initialize(Activity activity) {
        INTLLog.i("INTLSDK initialize: " + activity.getClass().getName());
        sActivity = activity;
        sActivityCur = activity;
        // The tracker is registered only when the application changes, so calling initialize again
        // from another activity of the same app does not stack a second tracker.
        if (sApplication != activity.getApplication()) {
            sApplication = activity.getApplication();
            sApplication.registerActivityLifecycleCallbacks(new ActivityTracker());
        }
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static Activity getActivityCur() {
        return sActivityCur;
    }

    public static void registerActivityEventHandler(IActivityEventHandler handler) {
        sActivityEventHandlers.add(handler);
    }

    public static void onNewIntent(Intent intent) {
        INTLLog.i("INTLSDK onNewIntent: " + intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        INTLLog.i("INTLSDK onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        // No filtering by request code: each handler gets every result.
        for (IActivityEventHandler handler : sActivityEventHandlers) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        INTLLog.i("INTLSDK onRequestPermissionsResult: requestCode=" + requestCode + ", permissions="
                + Arrays.toString(permissions) + ", grantResults=" + Arrays.toString(grantResults));
    }

    public static class Deeplink {
        public static void receive(String url) {
            // Links from here carry no channel, are not deferred and have empty JSON.
            INTLDeepLink.receive(url, "", false, "");
        }
    }

    public static class Config {
        public static boolean getBool(String key, boolean defaultValue) {
            return INTLConfig.getBool(key, defaultValue);
        }

        public static String getString(String key, String defaultValue) {
            return INTLConfig.getString(key, defaultValue);
        }
    }

    public static class Compilance {
        /**
         * Both Compilance events only write a log line.
         */
        public static void onEnterForeground() {
            INTLLog.i("INTLSDK Compilance onEnterForeground");
        }

        public static void onEnterBackground() {
            INTLLog.i("INTLSDK Compilance onEnterBackground");
        }
    }

    /**
     * Keeps sActivityCur pointing at the activity resumed last; the other callbacks do nothing.
     */
    private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            sActivityCur = activity;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the current activity clears it, so destroying one in the background keeps it.
            // After clearing, getActivityCur returns null until the next resume.
            if (sActivityCur == activity) {
                sActivityCur = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }
}
