/*
 * Drives TikTokAnalytics inside a hosted Android runtime and checks what reaches the TikTok
 * business SDK by reading the lines logged under the SDK's tag. Each test launches the host and
 * sets both TikTok app IDs in INTLConfig before calling init, event and revenue reporting, or the
 * login and logout notices. The static switches on TikTokEventInitViewModel and the config values
 * are shared by the whole process. Each test therefore resets whatever it changes in a finally
 * block, so later tests start from the same state.
 */
package com.fenvitix.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.tools.IT;
import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;
import com.tiktok.TikTokBusinessSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(HostRunner.class)
public class TikTokAnalyticsTest {
    private final AndroidHost host = new AndroidHost();
    private final TikTokAnalytics analytics = new TikTokAnalytics();

    @Before
    public void launch() throws Exception {
        host.grantManifestPermissions();
        host.launch(null);
        // init reads both IDs; the first test expects them back as appId and ttAppId in the SDK's
        // initializeSdk line.
        INTLConfig.setConfig(new HashMap<>(Map.of("TIKTOK_EVENT_APPID", "com.norvevan.nikke", "TIKTOK_EVENT_TT_APPID", "7123456789")));
    }

    /**
     * Returns every SDK call logged so far, in order. Tests compare whole lists, so an extra or
     * reordered SDK call fails them.
     */
    private static List<String> sdk() {
        return AndroidHost.log(TikTokBusinessSdk.LOG_TAG);
    }

    /**
     * The openid carries the first-login flag, so each identify line shows which notice produced
     * it. Per the assertions below, a flag of 1 gives a REGISTRATION track and 0 gives a LOGIN
     * track.
     */
    private static INTLAuthResult login(int firstLogin) {
        INTLAuthResult result = new INTLAuthResult(102, 0);
        result.first_login_ = firstLogin;
        result.openid_ = "openid-" + firstLogin;
        return result;
    }

    @Test
    public void initStartsTheSdkWithTheSwitchesAsSet() {
        // These switches are static, so they are set only around init and restored in finally. The
        // expected line mirrors them as autoEvents=false and limitedDataUse=true.
        TikTokEventInitViewModel.autoEvent = false;
        TikTokEventInitViewModel.lduModeSwitch = true;
        try {
            analytics.init();
        } finally {
            TikTokEventInitViewModel.autoEvent = true;
            TikTokEventInitViewModel.lduModeSwitch = false;
        }

        assertEquals(List.of("initializeSdk appId=com.norvevan.nikke, ttAppId=7123456789, logLevel=DEBUG, autoEvents=false,"
                + " installLogging=true, launchLogging=true, retentionLogging=true, advertiserIdCollection=true,"
                + " monitor=true, debugMode=false, limitedDataUse=true, autoIapTrack=false", "startTrack"), sdk());
        assertTrue(AndroidHost.log("INTL").contains("Tiktok initSuccess"));
        // getUAID is expected to hand back the SDK's session ID unchanged.
        assertEquals(TikTokBusinessSdk.getSessionID(), analytics.getUAID());
    }

    @Test
    public void eventsRevenueAndAccountNotices() {
        // With an empty TT app ID, init must not call the SDK at all. The events below are still
        // tracked, so reporting does not depend on init having started the SDK.
        INTLConfig.setConfig(new HashMap<>(Map.of("TIKTOK_EVENT_TT_APPID", "")));
        analytics.init();
        assertEquals(List.of(), sdk());

        analytics.reportEvent("seq-1", "level_up", new HashMap<>(Map.of("level", "7")), "");
        analytics.reportRevenue("seq-2", "purchase", "USD", "4.99", null, "");
        // The expected xwid is IT.getUUId(), placed first in every tracked payload. reportRevenue
        // is expected to track the fixed name Purchase, with currency and value as strings, even
        // though it is given a null parameter map.
        String xwid = IT.getUUId();
        assertEquals(List.of("track level_up {\"xwid\":\"" + xwid + "\",\"level\":\"7\"}",
                "track Purchase {\"xwid\":\"" + xwid + "\",\"currency\":\"USD\",\"value\":\"4.99\"}"), sdk());

        // While ANALYTICS_AUTH_REPORT_ENABLE is unset, a login notice reaches the SDK not at all,
        // so the count stays at the two events above.
        analytics.onLoginNotify(login(1));
        assertEquals(2, sdk().size());
        INTLConfig.setConfig(new HashMap<>(Map.of("ANALYTICS_AUTH_REPORT_ENABLE", "1")));
        try {
            analytics.onLoginNotify(login(1));
            analytics.onLoginNotify(login(0));
        } finally {
            INTLConfig.setConfig(new HashMap<>(Map.of("ANALYTICS_AUTH_REPORT_ENABLE", "0")));
        }
        analytics.onLogoutNotify();
        // subList(2, 7) skips the two earlier events. Each enabled login adds a track line then an
        // identify line, and logout adds one line.
        assertEquals(List.of("track REGISTRATION", "identify openid-1", "track LOGIN", "identify openid-0", "logout"),
                sdk().subList(2, 7));
    }
}
