/*
 * Reads auth timing from INTLConfig by key, with the caller's value as the fallback when the key
 * is absent.
 */
package com.fenvitix.api.auth;

import com.fenvitix.api.config.INTLConfig;

public class INTLAuth {
    /**
     * Seconds a plug-in's web authorization may take: PLUGIN_WEB_AUTH_OVERTIME from the config,
     * else defaultSeconds.
     */
    public static int getPluginWebAuthOverTime(int defaultSeconds) {
        return INTLConfig.getConfig("PLUGIN_WEB_AUTH_OVERTIME", defaultSeconds);
    }
}
