// Stand-in for Play Games Services v2 (a sign-in service, not served here). The player's state
// is kept on the device: signed out until signIn, one player id per install, achievements' steps.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class PlayGames {
    public static final String LOG_TAG = "PlayGames";

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(state(activity));
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(state(activity));
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(state(activity));
    }

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("play_games", Context.MODE_PRIVATE);
    }

    static boolean signedIn(SharedPreferences state) {
        return state.getBoolean("signed_in", false);
    }

    static ApiException signInRequired() {
        return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
    }
}
