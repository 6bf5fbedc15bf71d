// Stand-in for TikTok's Open SDK's share answer (not served here).
package com.tiktok.open.sdk.share;

public class ShareResponse {
    private final int errorCode;
    private final String errorMsg;

    ShareResponse(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
