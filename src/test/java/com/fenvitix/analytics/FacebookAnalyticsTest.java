/*
 * Runs FacebookAnalytics inside a host-simulated Android app that is launched, given a fixed app
 * id and debug mode, and initialized before each test. Results are read back from the log by tag
 * through AndroidHost.log, so the Facebook SDK's debug output and INTL's own log lines are part of
 * what is checked.
 */
package com.fenvitix.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.common.FacebookUtil;
import com.fenvitix.tools.IT;
import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(HostRunner.class)
public class FacebookAnalyticsTest {
    private final AndroidHost host = new AndroidHost();
    private final FacebookAnalytics analytics = new FacebookAnalytics();

    @Before
    public void launch() throws Exception {
        host.grantManifestPermissions();
        host.launch(null);
        // FACEBOOK_DEBUG_MODE is the key that IT.getDebugMode builds for channel "Facebook".
        INTLConfig.setConfig(new HashMap<>(Map.of("FACEBOOK_APP_ID", "1234567890", "FACEBOOK_DEBUG_MODE", "1")));
        analytics.init();
    }

    /** The app events that the SDK created, as its debug log shows them. */
    private static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String line : AndroidHost.log("FacebookSDK.AppEvents")) {
            if (line.startsWith("Created app event '")) {
                // Keeps the JSON between the prefix and the closing quote: "Created app event
                // '{…}'" gives "{…}".
                events.add(new JSONObject(line.substring("Created app event '".length(), line.length() - 1)));
            }
        }
        return events;
    }

    @Test
    public void initStartsTheSdkOnceAndReportsChannelStart() throws Exception {
        // A second init must log that no second start is needed.
        analytics.init();

        assertTrue(FacebookSdk.isInitialized());
        assertEquals("1234567890", FacebookSdk.getApplicationId());
        assertTrue(AndroidHost.log("INTL").contains("[  ] Facebook has init, not need to init again"));
        List<JSONObject> events = events();
        // The first event created is channel_start, tagged with the install id as xwid.
        assertEquals("channel_start", events.get(0).getString("_eventName"));
        assertEquals(IT.getUUId(), events.get(0).getString("xwid"));
        // The empty brackets hold the empty sequence id.
        assertTrue(AndroidHost.log("INTL").contains("report plugin [] INTLFacebook 1.29.02.061, channel Facebook, sdk "
                + FacebookUtil.getSDKVersion("")));
        assertEquals("17.0.0", FacebookUtil.getSDKVersion(""));
    }

    @Test
    public void eventsAndRevenueAreLoggedLessTheBlockedKeys() throws Exception {
        // Events from init are already in the log, so only the ones after this count are checked.
        int before = events().size();
        // Only the Facebook entry of block_keys applies: secret is removed, while level, blocked
        // only for Firebase, is kept.
        analytics.reportEvent("s1", "level_up", new HashMap<>(Map.of("level", "7", "secret", "x")),
                "{\"block_keys\":{\"Facebook\":[\"secret\"],\"Firebase\":[\"level\"]}}");
        analytics.reportEvent("s2", "", new HashMap<>(), "");
        analytics.reportRevenue("s3", "purchase", "USD", "4.99", null, "");
        // A non-numeric amount throws NumberFormatException out of reportRevenue.
        assertThrows(NumberFormatException.class, () -> analytics.reportRevenue("s4", "purchase", "USD", "lots", null, ""));

        List<JSONObject> events = events().subList(before, events().size());
        // Only two events: the empty name and the failed revenue added none.
        assertEquals(2, events.size());
        assertEquals("level_up", events.get(0).getString("_eventName"));
        assertEquals("7", events.get(0).getString("level"));
        assertEquals(IT.getUUId(), events.get(0).getString("xwid"));
        assertFalse(events.get(0).has("secret"));
        assertEquals("fb_mobile_purchase", events.get(1).getString("_eventName"));
        assertEquals("USD", events.get(1).getString("fb_currency"));
        // The amount arrives as _valueToSum, parsed from "4.99".
        assertEquals(4.99, events.get(1).getDouble("_valueToSum"), 0);
    }

    @Test
    public void uaidIsTheSdksAnonymousId() {
        String uaid = analytics.getUAID();
        assertEquals(AppEventsLogger.getAnonymousAppDeviceGUID(host.main.get()), uaid);
        // Repeated calls give the same id.
        assertEquals(uaid, analytics.getUAID());
    }
}
