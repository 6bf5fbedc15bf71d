/*
 * Checks that INTLParentalGuidance polls the process importance after initialize. It logs an
 * "INTLSDK Compilance" enter-background or enter-foreground line only when the state actually
 * changes. passTime advances the host clock so the scheduled polls run, and setImportance switches
 * the state they observe. Turning PARENTAL_GUIDANCE_HEARTBEAT_ENABLE off stops the polling, and
 * the last known state then stays as it was.
 */
package com.fenvitix.core.compliance;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvitix.api.config.INTLConfig;
import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(HostRunner.class)
public class INTLParentalGuidanceTest {
    private final AndroidHost host = new AndroidHost();
    private final INTLParentalGuidance guidance = new INTLParentalGuidance();

    @Before
    public void launch() throws Exception {
        host.grantManifestPermissions();
        host.launch(null);
        host.setImportance(IMPORTANCE_FOREGROUND);
    }

    /**
     * Keeps only the compliance lines of the INTL log, so other INTL output cannot disturb the
     * comparisons.
     */
    private static List<String> reported() {
        return AndroidHost.log("INTL").stream().filter(line -> line.startsWith("INTLSDK Compilance")).toList();
    }

    @Test
    public void changesOfTheForegroundStateAreReportedOnce() throws Exception {
        guidance.initialize(host.main.get());
        assertTrue(guidance.isAppInForeground());
        // The process starts in the foreground, so 1200 ms of unchanged state must log nothing.
        AndroidHost.passTime(1200);
        assertEquals(List.of(), reported());

        host.setImportance(IMPORTANCE_CACHED);
        // After the switch to cached, 2200 ms lets at least one poll see it, and background is
        // logged exactly once.
        AndroidHost.passTime(2200);
        assertEquals(List.of("INTLSDK Compilance onEnterBackground"), reported());
        host.setImportance(IMPORTANCE_FOREGROUND);
        AndroidHost.passTime(1200);
        // Stops the repeating poll so it cannot run on into another test.
        guidance.stopLifecycleCheckTask();
        assertEquals(List.of("INTLSDK Compilance onEnterBackground", "INTLSDK Compilance onEnterForeground"), reported());
    }

    @Test
    public void noPollingWhenTheHeartbeatIsOff() throws Exception {
        INTLConfig.setConfig(new HashMap<>(Map.of("PARENTAL_GUIDANCE_HEARTBEAT_ENABLE", "0")));
        try {
            guidance.initialize(host.main.get());
            host.setImportance(IMPORTANCE_CACHED);
            AndroidHost.passTime(1500);
            assertEquals(List.of(), reported());
            // With polling off, the foreground flag keeps its first value even though the
            // importance changed.
            assertTrue(guidance.isAppInForeground());
        } finally {
            INTLConfig.setConfig(new HashMap<>(Map.of("PARENTAL_GUIDANCE_HEARTBEAT_ENABLE", "1")));
        }
    }
}
