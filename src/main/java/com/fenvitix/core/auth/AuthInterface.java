/*
 * Contract that the core calls on a login plug-in: start a login, end it, and give its timeout.
 */
package com.fenvitix.core.auth;

import com.fenvitix.api.INTLBaseParams;

/**
 * A login channel's plug-in, as the core calls it; results go back through IT.onPluginRetCallback.
 */
public interface AuthInterface {
    void login(INTLBaseParams params, String extra_json);

    void logout(INTLBaseParams params);

    int getAuthOverTime();
}
