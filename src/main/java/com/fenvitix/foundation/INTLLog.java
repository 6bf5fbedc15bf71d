/*
 * Thin wrapper over android.util.Log that writes every level under one fixed tag.
 */
package com.fenvitix.foundation;

import android.util.Log;

/**
 * The SDK's log. The INTL core's native side is not part of this app, so what the Java core hands
 * on to it (plug-in results, deep links, compliance events) is written here, one line each.
 */
public class INTLLog {
    /**
     * Tests read the log by this tag, so changing it breaks them.
     */
    public static final String TAG = "INTL";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
