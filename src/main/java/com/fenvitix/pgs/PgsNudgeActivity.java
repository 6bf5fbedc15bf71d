/*
 * Activity that returns success and closes at once.
 */
package com.fenvitix.pgs;

import android.app.Activity;
import android.os.Bundle;

/**
 * The invisible activity that GooglePGSController starts for result 1001, so that Play Games
 * sees an activity of the game: it finishes at once, and its result goes back to its caller.
 */
public class PgsNudgeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before finish, so the starting activity's onActivityResult receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
        // No transition animation, so nothing visibly flashes.
        overridePendingTransition(0, 0);
    }
}
