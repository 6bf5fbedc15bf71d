/*
 * Checks LineUtil against its config keys. initialize leaves lineApiClient null while
 * LINE_CHANNEL_ID is empty, builds one client the first time a channel is set, and reuses it after
 * that. checkSDKVersionIsEnable follows LINE_CHECK_SDK_VERSION_ENABLE and is true before that key
 * has been set. All of this sits in one test because the client is static and each step relies on
 * the one before.
 */
package com.fenvitix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvitix.api.config.INTLConfig;
import com.linecorp.linesdk.api.LineApiClient;
import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(HostRunner.class)
public class LineUtilTest {
    @Test
    public void clientIsBuiltOnceForTheConfiguredChannel() throws Exception {
        AndroidHost host = new AndroidHost();
        host.grantManifestPermissions();
        host.launch(null);
        // No LINE keys are set yet, and the version check defaults to true.
        assertTrue(LineUtil.checkSDKVersionIsEnable());

        INTLConfig.setConfig(new HashMap<>(Map.of("LINE_CHANNEL_ID", "", "LINE_CHECK_SDK_VERSION_ENABLE", "0")));
        LineUtil.initialize("seq-1");
        assertNull(LineUtil.lineApiClient);
        assertFalse(LineUtil.checkSDKVersionIsEnable());

        INTLConfig.setConfig(new HashMap<>(Map.of("LINE_CHANNEL_ID", "1650000000", "LINE_CHECK_SDK_VERSION_ENABLE", "1")));
        LineUtil.initialize("seq-2");
        LineApiClient client = LineUtil.lineApiClient;
        assertEquals("1650000000", client.channelId);
        // A repeat initialize keeps the same client, and the LINE log shows a single build. The
        // plugin report still names the latest seq ID, so reporting happens on every call.
        LineUtil.initialize("seq-3");
        assertSame(client, LineUtil.lineApiClient);
        assertEquals(List.of("API client built for channel 1650000000"), AndroidHost.log("LINE"));
        assertTrue(AndroidHost.log("INTL").contains("report plugin [seq-3] INTLLine 1.29.02.061, channel Line, sdk 5.10.1"));
    }
}
