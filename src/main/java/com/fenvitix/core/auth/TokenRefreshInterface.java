/*
 * Plug-in contract that reports whether automatic token refresh is on for a call's sequence id.
 */
package com.fenvitix.core.auth;

public interface TokenRefreshInterface {
    boolean isAutoRefreshTokenEnabled(String seq_id);
}
