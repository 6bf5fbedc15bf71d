// Stand-in for TikTok's Open SDK's authorization answer (not served here).
package com.tiktok.open.sdk.auth;

public class AuthResponse {
    private final String authCode;
    private final int errorCode;
    private final String authError;
    private final String errorMsg;

    /**
     * Unlike the SDK's response, this stub keeps no state or granted permissions.
     */
    AuthResponse(String authCode, int errorCode, String authError, String errorMsg) {
        this.authCode = authCode;
        this.errorCode = errorCode;
        this.authError = authError;
        this.errorMsg = errorMsg;
    }

    public String getAuthCode() {
        return authCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAuthError() {
        return authError;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
