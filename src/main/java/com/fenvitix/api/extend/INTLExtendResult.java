/*
 * Result subclass naming the channel and the extend method it answers.
 */
package com.fenvitix.api.extend;

import com.fenvitix.api.INTLResult;

/**
 * The result of a channel's extend method.
 */
public class INTLExtendResult extends INTLResult {
    /**
     * Unlike the other strings, these start null; null values drop out of toString's JSON.
     */
    public String channel_;
    public String extend_method_name_;

    public INTLExtendResult(int methodId, int retCode, String channel, String extendMethodName) {
        super(methodId, retCode);
        channel_ = channel;
        extend_method_name_ = extendMethodName;
    }
}
