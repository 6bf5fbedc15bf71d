/*
 * One-method contract that INTLSDK and GooglePGSLifeCycleObserver both use to pass activity
 * results on.
 */
package com.fenvitix.core.interfaces;

import android.content.Intent;

/**
 * Receives the activity results that INTLSDK.onActivityResult is given.
 */
public interface IActivityEventHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
