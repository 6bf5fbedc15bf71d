// Stand-in for TikTok's Open SDK's media type (not served here).
package com.tiktok.open.sdk.share;

public enum MediaType { VIDEO }
