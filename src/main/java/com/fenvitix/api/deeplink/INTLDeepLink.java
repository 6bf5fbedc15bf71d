/*
 * Takes deep links and only writes each one to the log as a single line.
 */
package com.fenvitix.api.deeplink;

import com.fenvitix.foundation.INTLLog;

/**
 * Deep links for the core: the link, the channel that brought it, whether it was deferred (it
 * came with the install) and its data as JSON.
 */
public class INTLDeepLink {
    public static void receive(String url, String channel, boolean deferred, String json) {
        // FirebaseAnalyticsTest matches on this exact line format.
        INTLLog.i("deeplink received: " + url + ", channel=" + channel + ", deferred=" + deferred + ", json=" + json);
    }
}
