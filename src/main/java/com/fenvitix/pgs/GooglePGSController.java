package com.fenvitix.pgs;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.PlayGamesSdk;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.auth.GooglePGSAuth;
import com.fenvitix.foundation.INTLLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Global PGS controller: init SDK and launch an invisible nudge activity.
 */
public final class GooglePGSController {
    private GooglePGSController() {
    }

    /**
     * sInitialized is never reset, so PlayGamesSdk.initialize runs at most once per process.
     * sNudged is cleared again when a nudge attempt gives up.
     */
    private static final AtomicBoolean sInitialized = new AtomicBoolean(false);
    private static final AtomicBoolean sNudged = new AtomicBoolean(false);

    /**
     * One immediate attempt plus up to 3 retries 500 ms apart, so 4 tries over about 1.5 s.
     */
    private static final int MAX_NUDGE_RETRIES = 3;
    private static final long NUDGE_RETRY_DELAY_MS = 500;

    private static void initIfNeeded(Activity activity) {
        if (activity == null) {
            INTLLog.e("[PGS] initIfNeeded: activity is null");
            return;
        }
        // compareAndSet lets only the first caller initialize, even when calls race across
        // threads.
        if (sInitialized.compareAndSet(false, true)) {
            INTLLog.i("[PGS] PlayGamesSdk.initialize()");
            PlayGamesSdk.initialize(activity.getApplication());
        } else {
            INTLLog.i("[PGS] initIfNeeded: already initialized");
        }
    }

    /**
     * Initialize PGS SDK and trigger an invisible nudge if not already done.
     * If the given activity is finishing or destroyed, falls back to the cached
     * main activity from INTLSDK.
     * @return true if a nudge was already triggered before, false
     *         otherwise
     */
    public static boolean initAndNudge(Activity activity) {
        // If caller passed a stale activity, fall back to cached main activity
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            INTLLog.w("[PGS] initAndNudge: provided activity is stale, falling back to cached main activity");
            activity = INTLSDK.getActivity();
        }
        // With a null activity, initIfNeeded returns before its flag is set, so a later call with
        // an activity can still initialize.
        initIfNeeded(activity);
        if (activity == null)
            return false;
        // Returns false both when a nudge is newly scheduled and when no activity exists. It
        // returns true only if a nudge was already claimed.
        if (sNudged.compareAndSet(false, true)) {
            attemptNudge(0);
            return false;
        } else {
            INTLLog.i("[PGS] initAndNudge: already nudged");
            return true;
        }
    }

    private static void attemptNudge(final int retryCount) {
        // Runs on the main looper so the activity launch happens on the UI thread. Even the first
        // attempt, with 0 delay, is posted and runs after the caller returns.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // Re-resolve the activity from the INTLSDK cache on every attempt
                Activity activityCur = INTLSDK.getActivityCur();
                // Unlike the other checks, a null current activity also falls back to the cached
                // main one.
                if (activityCur == null || activityCur.isFinishing() || activityCur.isDestroyed()) {
                    activityCur = INTLSDK.getActivity();
                }
                if (activityCur != null && !activityCur.isFinishing() && !activityCur.isDestroyed()) {
                    INTLLog.i("[PGS] Launching PgsNudgeActivity");
                    Intent intent = new Intent(activityCur, PgsNudgeActivity.class);
                    // No-animation flag plus overridePendingTransition(0, 0) keep the nudge launch
                    // visually silent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activityCur.startActivityForResult(intent, GooglePGSAuth.NUDGE_ACTIVITY_CODE);
                    activityCur.overridePendingTransition(0, 0);
                } else if (retryCount < MAX_NUDGE_RETRIES) {
                    INTLLog.w("[PGS] initAndNudge: activity invalid, retry " + (retryCount + 1) + "/" + MAX_NUDGE_RETRIES);
                    attemptNudge(retryCount + 1);
                } else {
                    INTLLog.e("[PGS] initAndNudge: activity still invalid after " + MAX_NUDGE_RETRIES + " retries, giving up");
                    // Reset so future calls can retry
                    sNudged.set(false);
                }
            } catch (Throwable t) {
                INTLLog.e("[PGS] Failed to launch PgsNudgeActivity: " + t.getMessage());
                // Reset so future calls can retry
                sNudged.set(false);
            }
        }, retryCount == 0 ? 0 : NUDGE_RETRY_DELAY_MS);
    }

}
