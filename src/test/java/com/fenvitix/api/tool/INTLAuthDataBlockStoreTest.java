/*
 * Exercises INTLAuthDataBlockStore, which saves auth bytes to the Play services block store and
 * reads them back asynchronously. Every read is reported once as plugin callback 2301. The host's
 * idle() drains pending work so that asynchronous saves and reads finish before anything is
 * checked. A read returns the bytes Base64-encoded in extra_json_ together with the caller's base
 * params. An empty auth_data means there was no data, no Play services, or a timeout.
 */
package com.fenvitix.api.tool;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.fenvitix.api.config.INTLConfig;
import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(HostRunner.class)
public class INTLAuthDataBlockStoreTest {
    private final AndroidHost host = new AndroidHost();

    @Before
    public void launch() throws Exception {
        host.grantManifestPermissions();
        host.launch(null);
    }

    /**
     * The idle call lets the asynchronous write complete before the next save overwrites it or a
     * read looks for it.
     */
    private static void save(byte[] bytes) {
        INTLAuthDataBlockStore.instanceForSave(bytes).saveAuthDataToBlockStore();
        AndroidHost.idle();
    }

    private static String authData(JSONObject result) throws Exception {
        // Unwraps the nested JSON: extra_json_ is itself a JSON string holding auth_data.
        return new JSONObject(result.getString("extra_json_")).getString("auth_data");
    }

    @Test
    public void savedDataIsReadBackBase64WithTheBaseParams() throws Exception {
        // Installing the Play services package makes the block store reachable. Without it, the
        // read answers empty at once, as the third test shows.
        host.install("com.google.android.gms");
        save("auth-data".getBytes(StandardCharsets.UTF_8));
        INTLAuthDataBlockStore.instanceForRead().readAuthDataFromBlockStore("{\"seq\":\"7\"}");
        AndroidHost.idle();

        List<JSONObject> results = AndroidHost.pluginCallbacks(2301);
        assertEquals(1, results.size());
        JSONObject extra = new JSONObject(results.get(0).getString("extra_json_"));
        assertEquals("auth-data", new String(Base64.decode(extra.getString("auth_data"), Base64.DEFAULT), StandardCharsets.UTF_8));
        // The caller's base params come back verbatim as a string, so a reply can be matched to
        // its request.
        assertEquals("{\"seq\":\"7\"}", extra.getString("base_params"));
    }

    @Test
    public void oversizedDataDeletesTheSavedChunk() throws Exception {
        host.install("com.google.android.gms");
        save("auth-data".getBytes(StandardCharsets.UTF_8));
        // The test expects a save of this size to remove the earlier chunk rather than store
        // anything, so the later read finds no data.
        byte[] oversized = new byte[4081];
        Arrays.fill(oversized, (byte) 'x');
        save(oversized);
        INTLAuthDataBlockStore.instanceForRead().readAuthDataFromBlockStore("{}");
        AndroidHost.idle();

        assertEquals("", authData(AndroidHost.pluginCallbacks(2301).get(0)));
    }

    @Test
    public void withoutPlayServicesTheReadReportsEmptyAtOnce() throws Exception {
        // No idle call follows: without Play services the empty callback is already delivered
        // synchronously.
        INTLAuthDataBlockStore.instanceForRead().readAuthDataFromBlockStore("{}");

        assertEquals("", authData(AndroidHost.pluginCallbacks(2301).get(0)));
    }

    @Test
    public void timeoutFirstReportsEmptyAndTheLateAnswerIsDropped() throws Exception {
        host.install("com.google.android.gms");
        save("auth-data".getBytes(StandardCharsets.UTF_8));
        // With a timeout of zero the timer fires before the block store answers, and the sleep
        // gives it time to run. idle then delivers the late answer, which must be dropped, so
        // exactly one empty result is seen. The value 2 is put back in finally.
        INTLConfig.setConfig(new HashMap<>(Map.of("AUTO_LOGIN_REINSTALL_TIMEOUT_SECONDS", "0")));
        try {
            INTLAuthDataBlockStore.instanceForRead().readAuthDataFromBlockStore("{}");
            Thread.sleep(300);
            AndroidHost.idle();
        } finally {
            INTLConfig.setConfig(new HashMap<>(Map.of("AUTO_LOGIN_REINSTALL_TIMEOUT_SECONDS", "2")));
        }

        List<JSONObject> results = AndroidHost.pluginCallbacks(2301);
        assertEquals(1, results.size());
        assertEquals("", authData(results.get(0)));
    }
}
