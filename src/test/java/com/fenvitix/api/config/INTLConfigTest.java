/*
 * Checks INTLConfig's store and typed getters. Values set without a project land in the default
 * project and stay apart from those set for PROJECT_APAS. An unknown key or an unknown project
 * falls back to the caller's default. The boolean and numeric overloads parse the stored strings,
 * with their own rules for unparsable text.
 */
package com.fenvitix.api.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;

@RunWith(HostRunner.class)
public class INTLConfigTest {
    @Before
    public void launch() throws Exception {
        AndroidHost host = new AndroidHost();
        host.grantManifestPermissions();
        host.launch(null);
    }

    @Test
    public void valuesAreKeptPerProject() {
        // Both setConfig overloads report success with true. The same key then holds a different
        // value in each project.
        assertTrue(INTLConfig.setConfig(new HashMap<>(Map.of("CONFIG_TEST_KEY", "intl value"))));
        assertTrue(INTLConfig.setConfig(new HashMap<>(Map.of("CONFIG_TEST_KEY", "apas value")), INTLConfig.PROJECT_APAS));

        assertEquals("intl value", INTLConfig.getConfig("CONFIG_TEST_KEY", "none"));
        assertEquals("intl value", INTLConfig.getString("CONFIG_TEST_KEY", "none"));
        assertEquals("apas value", INTLConfig.getString("CONFIG_TEST_KEY", "none", INTLConfig.PROJECT_APAS));
        assertEquals("none", INTLConfig.getConfig("CONFIG_TEST_MISSING", "none"));
        // A project that was never set yields the default, even for a key that exists in another
        // project.
        assertEquals("none", INTLConfig.getConfig("CONFIG_TEST_KEY", "none", "OTHER"));
    }

    @Test
    public void overloadsConvertAsTheirCommentsSay() {
        INTLConfig.setConfig(new HashMap<>(Map.of("CONFIG_TEST_ON", "1", "CONFIG_TEST_TRUE", "true",
                "CONFIG_TEST_NUMBER", "42", "CONFIG_TEST_LONG", "12345678901", "CONFIG_TEST_TEXT", "abc")));

        // The boolean overloads accept "1" as true but treat the word "true" as false. A missing
        // key returns the default that was passed in.
        assertTrue(INTLConfig.getConfig("CONFIG_TEST_ON", false));
        assertFalse(INTLConfig.getConfig("CONFIG_TEST_TRUE", true));
        assertTrue(INTLConfig.getConfig("CONFIG_TEST_MISSING", true));
        assertTrue(INTLConfig.getBool("CONFIG_TEST_ON", false));
        assertFalse(INTLConfig.getBool("CONFIG_TEST_TRUE", true));
        assertTrue(INTLConfig.getBool("CONFIG_TEST_MISSING", true));

        assertEquals(42, INTLConfig.getConfig("CONFIG_TEST_NUMBER", 0));
        // Text that does not parse gives -1, not the caller's default; only a missing key gives
        // the default, 7 here. The long overload reads 12345678901, a value beyond int range.
        assertEquals(-1, INTLConfig.getConfig("CONFIG_TEST_TEXT", 7));
        assertEquals(7, INTLConfig.getConfig("CONFIG_TEST_MISSING", 7));
        assertEquals(12345678901L, INTLConfig.getConfig("CONFIG_TEST_LONG", 0L));
        assertEquals(-1L, INTLConfig.getConfig("CONFIG_TEST_TEXT", 7L));
    }
}
