/*
 * Watches whether the app is in the foreground by polling the running process list once a second
 * on its own handler thread, and tells INTLSDK.Compilance when that state flips. initialize stores
 * the application and takes a first reading. Unless the heartbeat config is false, it also starts
 * the polling task. Each run of LifecycleCheckTask compares the new reading with the stored one
 * and fires onEnterForeground or onEnterBackground only on a change. It then schedules itself
 * again. stopLifecycleCheckTask and startLifecycleCheckTask halt and restart that loop.
 */
package com.fenvitix.core.compliance;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;

import java.util.List;

public class INTLParentalGuidance {

    private static final long LIFECYCLE_DELAY_CHECK_INTERVAL = 1000L;

    private static final String PARENTAL_GUIDANCE_HEARTBEAT_ENABLE = "PARENTAL_GUIDANCE_HEARTBEAT_ENABLE";

    private final Handler handler;
    private boolean isInitialized = false;
    // Volatile because the handler thread sets it and any thread reads it.
    private volatile boolean isAppInForeground = false;
    private Application application = null;

    private final LifecycleCheckTask lifecycleCheckTask = new LifecycleCheckTask();
    private volatile boolean shouldStopLifecycleCheckTask = false;

    public INTLParentalGuidance() {
        // Each instance starts its own named thread, and every check and callback runs on that
        // thread's looper.
        HandlerThread thread = new HandlerThread("INTLParentalGuidance");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void initialize(Activity activity) {
        INTLLog.i("INTLParentalGuidance initialize");
        if (activity == null) {
            return;
        }
        // Only the first call with a non-null activity takes effect; later calls return without
        // restarting the task.
        if (isInitialized) {
            return;
        }

        isInitialized = true;
        application = activity.getApplication();
        // Taking this reading first means the first poll reports a transition only if the state
        // changes after this point.
        isAppInForeground = checkIsAppInForeground();
        if (INTLSDK.Config.getBool(PARENTAL_GUIDANCE_HEARTBEAT_ENABLE, true)) {
            startLifecycleCheckTask();
        }
    }

    private synchronized boolean checkIsAppInForeground() {
        ActivityManager activityManager = (ActivityManager) application.getSystemService(
                Context.ACTIVITY_SERVICE);
        // With no service the previous value is kept, so no transition fires.
        if (activityManager == null) {
            return isAppInForeground;
        }

        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null || appProcesses.isEmpty()) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance != ActivityManager.RunningAppProcessInfo
                    .IMPORTANCE_FOREGROUND) {
                continue;
            }

            String processName = appProcess.processName;
            // Matching uses contains, so any foreground process whose name includes the package
            // name counts, such as an app subprocess. A process whose name includes
            // intl_inner_webview counts as well.
            if (processName.contains(application.getPackageName())) {
                return true;
            } else if (processName.contains("intl_inner_webview")) {
                return true;
            }
        }

        return false;
    }

    public boolean isAppInForeground() {
        return isAppInForeground;
    }

    public void stopLifecycleCheckTask() {
        // The flag is needed beside removeCallbacks. If run is already executing, it reposts
        // itself after the removal, and the flag makes that next run return.
        shouldStopLifecycleCheckTask = true;
        handler.removeCallbacks(lifecycleCheckTask);
    }

    public void startLifecycleCheckTask() {
        INTLLog.i("startLifecycleCheckTask");
        shouldStopLifecycleCheckTask = false;
        // Removing first keeps a single chain of polls even if start is called while a run is
        // pending.
        handler.removeCallbacks(lifecycleCheckTask);
        handler.post(lifecycleCheckTask);
    }

    private void onEnterForeground() {
        INTLLog.e("onEnterForeground, isAppInForeground: " + isAppInForeground());
        INTLSDK.Compilance.onEnterForeground();
    }

    private void onEnterBackground() {
        INTLLog.e("onEnterBackground, isAppInForeground: " + isAppInForeground());
        INTLSDK.Compilance.onEnterBackground();
    }

    private void checkLifecycle() {
        boolean oldVal = isAppInForeground;
        boolean checkValue = checkIsAppInForeground();
        isAppInForeground = checkValue;

        if (oldVal != checkValue) {
            if (checkValue) {
                onEnterForeground();
            } else {
                onEnterBackground();
            }
        }
    }

    private void delayCheckLifecycle() {
        handler.removeCallbacks(lifecycleCheckTask);
        handler.postDelayed(lifecycleCheckTask, LIFECYCLE_DELAY_CHECK_INTERVAL);
    }

    class LifecycleCheckTask implements Runnable {
        @Override
        public void run() {
            if (shouldStopLifecycleCheckTask) {
                return;
            }

            checkLifecycle();
            delayCheckLifecycle();
        }
    }
}
