// Stand-in for TikTok's Open SDK's share request (not served here).
package com.tiktok.open.sdk.share;

import com.tiktok.open.sdk.share.model.MediaContent;

public class ShareRequest {
    final String clientKey;
    final MediaContent mediaContent;
    final Format format;
    final String appName;
    final String resultActivityFullPath;

    public ShareRequest(String clientKey, MediaContent mediaContent, Format format, String appName, String resultActivityFullPath) {
        this.clientKey = clientKey;
        this.mediaContent = mediaContent;
        this.format = format;
        this.appName = appName;
        this.resultActivityFullPath = resultActivityFullPath;
    }
}
