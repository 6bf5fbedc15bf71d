/*
 * Login result subclass; its extra public fields appear in toString's JSON next to the base ones.
 */
package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

/**
 * A login's result, with the channel that gave it and the account it logged in.
 */
public class INTLAuthResult extends INTLResult {
    public String channel_ = "";
    public int channelid_;
    public String openid_ = "";
    public int first_login_;

    /**
     * Leaves ret_msg_ empty; the other two constructors derive it from retCode.
     */
    public INTLAuthResult() {
    }

    public INTLAuthResult(int methodId, int retCode) {
        super(methodId, retCode);
    }

    public INTLAuthResult(int methodId, int retCode, int thirdCode, String thirdMsg) {
        super(methodId, retCode, thirdCode, thirdMsg);
    }
}
