/*
 * Passes a share or authorization answer to TikTokFriend and closes at once.
 */
package com.fenvitix.friend;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity that TikTok answers a share or an authorization to: the answer goes to
 * TikTokFriend, and the activity finishes.
 */
public class ResultHandleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh TikTokFriend reads the answer from the intent that launched this activity.
        new TikTokFriend().handleShareResponse(getIntent());
        finish();
    }
}
