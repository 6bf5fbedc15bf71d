// Stand-in for Play Games Services v2 (a sign-in service, not served here).
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

public class PlayGamesSdk {
    public static void initialize(Context context) {
        // Only logs here, where Play Games Services sets up its SDK.
        Log.i(PlayGames.LOG_TAG, "Play Games SDK initialized");
    }
}
