// Stand-in for Play Games Services v2's achievements client (a sign-in service, not served
// here): unlocks and steps are kept on the device and written as log lines; the achievements
// screen is the Play Games app's, started by its intent.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    private final SharedPreferences state;

    AchievementsClient(SharedPreferences state) {
        this.state = state;
    }

    public void unlock(String id) {
        state.edit().putBoolean("unlocked_" + id, true).apply();
        Log.i(PlayGames.LOG_TAG, "achievement " + id + " unlocked");
    }

    public void increment(String id, int numSteps) {
        // Steps grow without bound here and never unlock; Play Games caps them at the
        // achievement's total and unlocks it there.
        int steps = state.getInt("steps_" + id, 0) + numSteps;
        state.edit().putInt("steps_" + id, steps).apply();
        Log.i(PlayGames.LOG_TAG, "achievement " + id + " at " + steps + " steps");
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS).setPackage("com.google.android.gms"));
    }
}
