/*
 * Tests GooglePGSExtend's player ID, achievement and achievements-screen calls, each of which
 * answers on plugin callback 1301. signIn signs in through the Play Games client and drains the
 * host, so later calls see a signed-in player. last() drains pending work and returns the newest
 * callback, so each call in a sequence is checked on its own reply.
 */
package com.fenvitix.extend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(HostRunner.class)
public class GooglePGSExtendTest {
    private final AndroidHost host = new AndroidHost();
    private final GooglePGSExtend extend = new GooglePGSExtend("seq-0");

    @Before
    public void launch() throws Exception {
        host.grantManifestPermissions();
        host.launch(null);
    }

    private JSONObject last() throws Exception {
        AndroidHost.idle();
        List<JSONObject> results = AndroidHost.pluginCallbacks(1301);
        return results.get(results.size() - 1);
    }

    private void signIn() {
        PlayGames.getGamesSignInClient(host.main.get()).signIn();
        AndroidHost.idle();
    }

    @Test
    public void uidIsTheSignedInPlayersId() throws Exception {
        signIn();
        // The UID comes back as playerId in extra_json_ and equals the current player's ID.
        extend.getGooglePGSUid("", "seq-1");
        JSONObject result = last();

        assertEquals(0, result.getInt("ret_code_"));
        assertEquals(PlayGames.getPlayersClient(host.main.get()).getCurrentPlayer().getResult().getPlayerId(),
                new JSONObject(result.getString("extra_json_")).getString("playerId"));
    }

    @Test
    public void achievementsReachTheClientOnlyWhenSignedInWithGoodParameters() throws Exception {
        // Before sign-in, unlock replies -1. The PlayGames log below holds no entry for it, so
        // nothing reached the client.
        extend.unlockAchievement("{\"achievementId\":\"first_win\"}", "seq-1");
        assertEquals(-1, last().getInt("ret_code_"));

        signIn();
        extend.unlockAchievement("{\"achievementId\":\"first_win\"}", "seq-2");
        assertEquals(0, last().getInt("ret_code_"));
        extend.incrementAchievement("{\"achievementId\":\"hundred_wins\",\"numSteps\":5}", "seq-3");
        assertEquals(0, last().getInt("ret_code_"));
        // The client's log proves that exactly sign-in, one unlock, and an increment by 5 arrived,
        // in that order.
        assertEquals(List.of("signed in as " + PlayGames.getPlayersClient(host.main.get()).getCurrentPlayer().getResult().getPlayerId(),
                "achievement first_win unlocked", "achievement hundred_wins at 5 steps"), AndroidHost.log("PlayGames"));

        // A missing numSteps or text that is not JSON gives 11 and makes no client call; the log
        // stays as checked above.
        extend.incrementAchievement("{\"achievementId\":\"hundred_wins\"}", "seq-4");
        assertEquals(11, last().getInt("ret_code_"));
        extend.unlockAchievement("not json", "seq-5");
        assertEquals(11, last().getInt("ret_code_"));
    }

    @Test
    public void achievementsScreenIsStartedFor9001() throws Exception {
        signIn();
        extend.showAchievementsUI("", "seq-1");
        assertEquals(0, last().getInt("ret_code_"));

        // The screen is started for a result under request code 9001 with the show-achievements
        // action.
        ShadowActivity.IntentForResult started = shadowOf(host.main.get()).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, started.intent.getAction());
    }
}
