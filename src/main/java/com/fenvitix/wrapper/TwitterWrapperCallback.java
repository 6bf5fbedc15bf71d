/*
 * Two-outcome callback: a session on success, or a code and message on failure.
 */
package com.fenvitix.wrapper;

/**
 * How TwitterWrapper tells its caller, the INTL core's Twitter plug-in, how a web login ended.
 */
public interface TwitterWrapperCallback {
    void onSuccess(TwitterWrapperSession session);

    void onFailure(int code, String msg);
}
