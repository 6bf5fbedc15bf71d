// Stand-in for Play Games Services v2's sign-in client (a sign-in service, not served here):
// signIn completes as if the player accepted.
package com.google.android.gms.games;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    private final SharedPreferences state;

    GamesSignInClient(SharedPreferences state) {
        this.state = state;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedIn(state)));
    }

    public Task<AuthenticationResult> signIn() {
        if (!state.contains("player_id")) {
            state.edit().putString("player_id", String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()))).apply();
        }
        state.edit().putBoolean("signed_in", true).apply();
        Log.i(PlayGames.LOG_TAG, "signed in as " + state.getString("player_id", ""));
        return Tasks.forResult(new AuthenticationResult(true));
    }

    /** A new one-time server auth code for the signed-in player. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!PlayGames.signedIn(state)) {
            return Tasks.forException(PlayGames.signInRequired());
        }
        // Both arguments are ignored here; Play Games issues the code for the given server client
        // id.
        return Tasks.forResult("4/" + UUID.randomUUID());
    }
}
