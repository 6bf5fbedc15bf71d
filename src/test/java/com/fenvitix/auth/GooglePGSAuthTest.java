/*
 * Tests GooglePGSAuth login and logout through plugin callbacks: 101 carries login results, 106
 * the server auth code and 105 logout. Each test enables PGS, sets the server project ID, and
 * builds a fresh auth object tied to seq-0. The login helper calls login and lets the host run
 * pending OS work. It then returns the newest login callback, so several logins in one test can
 * each be checked.
 */
package com.fenvitix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.pgs.PgsNudgeActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.PlayGames;
import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The nudge runs once per process: the forced login, which sees it, runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(HostRunner.class)
public class GooglePGSAuthTest {
    private final AndroidHost host = new AndroidHost();
    private GooglePGSAuth auth;

    @Before
    public void launch() throws Exception {
        host.grantManifestPermissions();
        host.launch(null);
        INTLConfig.setConfig(new HashMap<>(Map.of("GOOGLEPGS_ENABLE_PGS", "1", "GOOGLEPGS_SERVER_PROJECT_ID", "1234-server.apps")));
        auth = new GooglePGSAuth("seq-0");
    }

    /**
     * Builds the base params that login and logout read. force_sign_in is passed as a field of the
     * extra JSON.
     */
    static INTLBaseParams params(String seqId, int methodId, String extraJson) {
        INTLBaseParams params = new INTLBaseParams();
        params.seq_id_ = seqId;
        params.method_id_ = methodId;
        params.extra_json_ = extraJson;
        return params;
    }

    private JSONObject login(int methodId, String extraJson) throws Exception {
        auth.login(params("seq-1", methodId, extraJson), "");
        // runOs lets the asynchronous Play Games tasks finish and post their callbacks before they
        // are read.
        host.runOs();
        List<JSONObject> results = AndroidHost.pluginCallbacks(101);
        return results.get(results.size() - 1);
    }

    @Test
    public void forcedLoginNudgesSignsInAndReportsThePlayerAndServerCode() throws Exception {
        host.install("com.google.android.gms");
        // With force_sign_in set, login is expected to start PgsNudgeActivity for a result under
        // request code 1001. It is then expected to report success with a method ID different from
        // the 102 it was called with.
        auth.login(params("seq-1", 102, "{\"force_sign_in\":1}"), "");
        host.runOs();

        ShadowActivity.IntentForResult nudge = shadowOf(host.main.get()).getNextStartedActivityForResult();
        assertEquals(PgsNudgeActivity.class.getName(), nudge.intent.getComponent().getClassName());
        assertEquals(1001, nudge.requestCode);
        String playerId = PlayGames.getPlayersClient(host.main.get()).getCurrentPlayer().getResult().getPlayerId();
        JSONObject login = AndroidHost.pluginCallbacks(101).get(0);
        assertEquals(0, login.getInt("ret_code_"));
        assertEquals(179, login.getInt("method_id_"));
        assertEquals("GooglePGS", login.getString("channel_"));
        // The player ID in extra_json_ must match the signed-in player that the Play Games client
        // reports.
        assertEquals(playerId, new JSONObject(login.getString("extra_json_")).getString("player_id"));
        JSONObject code = AndroidHost.pluginCallbacks(106).get(0);
        // The server code arrives in plugin_data_, expected to start with "4/" and to carry the
        // configured project ID as app_id.
        JSONObject data = new JSONObject(code.getString("plugin_data_"));
        assertTrue(data.getString("code").startsWith("4/"));
        assertEquals("1234-server.apps", data.getString("app_id"));
        assertTrue(AndroidHost.log("INTL").contains("report plugin [seq-0] INTLGooglePGS null, channel GooglePGS, sdk stand-in"));
    }

    @Test
    public void loginFailuresAndLogout() throws Exception {
        // Before Play services are installed, login fails with 9999 and passes SERVICE_MISSING
        // through as third_code_.
        JSONObject noPlayServices = login(101, "");
        assertEquals(9999, noPlayServices.getInt("ret_code_"));
        assertEquals(ConnectionResult.SERVICE_MISSING, noPlayServices.getInt("third_code_"));

        host.install("com.google.android.gms");
        // With services present, a login without force_sign_in gives 9999 and method 5 with force
        // gives 11. Turning GOOGLEPGS_ENABLE_PGS off gives 1000 even with force.
        assertEquals(9999, login(101, "").getInt("ret_code_"));
        assertEquals(11, login(5, "{\"force_sign_in\":1}").getInt("ret_code_"));
        INTLConfig.setConfig(new HashMap<>(Map.of("GOOGLEPGS_ENABLE_PGS", "0")));
        assertEquals(1000, login(101, "{\"force_sign_in\":1}").getInt("ret_code_"));

        // logout answers synchronously on callback 105 with ret 0, and it echoes the caller's
        // method ID.
        auth.logout(params("seq-2", 107, ""));
        JSONObject logout = AndroidHost.pluginCallbacks(105).get(0);
        assertEquals(0, logout.getInt("ret_code_"));
        assertEquals(107, logout.getInt("method_id_"));
    }
}
