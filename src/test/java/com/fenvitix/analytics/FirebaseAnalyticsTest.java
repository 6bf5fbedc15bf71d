/*
 * Exercises FirebaseAnalytics on a host where its static mFirebaseAnalytics records logged events
 * and consent. The first test advances simulated time until both asynchronous ids arrive, then
 * checks the UAID and event logging. The second covers revenue parameters, consent parsing and the
 * deferred-deep-link preferences. Event 0 is the channel_start that init logs, hence the later
 * indices.
 */
package com.fenvitix.analytics;

import static com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.DENIED;
import static com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.GRANTED;
import static com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_STORAGE;
import static com.google.firebase.analytics.FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.fenvitix.tools.IT;
import com.google.firebase.analytics.FirebaseAnalytics.LoggedEvent;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(HostRunner.class)
public class FirebaseAnalyticsTest {
    private final AndroidHost host = new AndroidHost();
    private final FirebaseAnalytics analytics = new FirebaseAnalytics();

    @Before
    public void launch() throws Exception {
        host.grantManifestPermissions();
        host.launch(null);
        analytics.init();
    }

    private static List<LoggedEvent> events() {
        return FirebaseAnalytics.mFirebaseAnalytics.events;
    }

    @Test
    public void initReportsChannelStartAndFetchesBothIds() throws Exception {
        // Up to 100 steps of passTime(50), until the UAID is non-empty.
        for (int i = 0; i < 100 && analytics.getUAID().isEmpty(); i++) {
            AndroidHost.passTime(50);
        }
        String instanceId = FirebaseAnalytics.mFirebaseAnalytics.getAppInstanceId().getResult();
        Task<String> installation = FirebaseInstallations.getInstance().getId();
        for (int i = 0; i < 100 && !installation.isComplete(); i++) {
            AndroidHost.passTime(50);
        }
        String installationId = installation.getResult();
        // The UAID is the app instance id and the installation id joined by a comma.
        assertEquals(instanceId + "," + installationId, analytics.getUAID());

        analytics.reportEvent("s1", "level_up", new HashMap<>(Map.of("level", "7")), "");
        // An empty name with null params is logged as default_event.
        analytics.reportEvent("s2", "", null, "");
        assertEquals("channel_start", events().get(0).name());
        assertEquals(IT.getUUId(), events().get(0).params().getString("xwid"));
        assertEquals("level_up", events().get(1).name());
        assertEquals("7", events().get(1).params().getString("level"));
        assertEquals("default_event", events().get(2).name());
    }

    @Test
    public void revenueConsentAndDeferredDeepLink() {
        // The value and currency arguments override the params' own value and currency, while
        // other keys such as item pass through; value becomes a double.
        analytics.reportRevenue("s1", "purchase", "USD", "4.99", new HashMap<>(Map.of("value", "1", "currency", "EUR", "item", "gems")), "");
        Bundle revenue = events().get(1).params();
        assertEquals(4.99, revenue.getDouble("value"), 0);
        assertEquals("USD", revenue.getString("currency"));
        assertEquals("gems", revenue.getString("item"));

        // Only the exact lowercase "denied" denies: analytics_storage with "DENIED" stays GRANTED,
        // and the unknown key is ignored.
        analytics.setConsent("{\"ad_storage\":\"denied\",\"analytics_storage\":\"DENIED\",\"unknown\":\"denied\"}");
        assertEquals(Map.of(AD_STORAGE, DENIED, ANALYTICS_STORAGE, GRANTED), FirebaseAnalytics.mFirebaseAnalytics.consent);
        // Malformed JSON, missing its closing brace, leaves consent as it was, so AD_STORAGE is
        // still DENIED.
        analytics.setConsent("{\"ad_storage\":\"granted\"");
        assertEquals(DENIED, FirebaseAnalytics.mFirebaseAnalytics.consent.get(AD_STORAGE));

        // the preferences hold their listeners weakly
        System.gc();
        host.main.get().getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE)
                .edit().putString("deeplink", "game://event/7").putLong("timestamp", 1L).commit();
        // A second write that changes only deeplink produces no further report, so exactly one
        // line is expected.
        host.main.get().getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE)
                .edit().putString("deeplink", "game://event/8").commit();
        // Runs pending host work, so the preference listener's report reaches the log.
        AndroidHost.idle();
        List<String> deepLinks = AndroidHost.log("INTL").stream().filter(line -> line.startsWith("deeplink received")).toList();
        // Reported with channel Firebase, deferred true and empty json.
        assertEquals(List.of("deeplink received: game://event/7, channel=Firebase, deferred=true, json="), deepLinks);
    }
}
