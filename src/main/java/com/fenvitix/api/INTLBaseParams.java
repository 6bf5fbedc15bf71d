/*
 * Plain holder that the core fills in for each call; its strings start empty rather than null.
 */
package com.fenvitix.api;

/**
 * What the core hands a plug-in with each call: the call's sequence id, the method it serves and
 * its extra JSON.
 */
public class INTLBaseParams {
    public String seq_id_ = "";
    public int method_id_;
    public String extra_json_ = "";
}
