// Stand-in for Play Games Services v2's players client (a sign-in service, not served here).
package com.google.android.gms.games;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final SharedPreferences state;

    PlayersClient(SharedPreferences state) {
        this.state = state;
    }

    public Task<Player> getCurrentPlayer() {
        if (!PlayGames.signedIn(state)) {
            return Tasks.forException(PlayGames.signInRequired());
        }
        return Tasks.forResult(new Player(state.getString("player_id", "")));
    }
}
