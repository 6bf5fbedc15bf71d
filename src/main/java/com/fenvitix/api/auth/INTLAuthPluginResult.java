/*
 * Result subclass for login plug-ins; its extra public fields join the base ones in toString's
 * JSON.
 */
package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

/**
 * Data that a login plug-in hands the core beside the login's result.
 */
public class INTLAuthPluginResult extends INTLResult {
    public String channel_ = "";
    public int channelid_;
    public String plugin_data_ = "";

    /**
     * Only the method id is set: ret_code_ is 0 and ret_msg_ stays empty.
     */
    public INTLAuthPluginResult(int methodId) {
        method_id_ = methodId;
    }
}
