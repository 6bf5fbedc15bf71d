// Stand-in for TikTok's Open SDK's share format (not served here).
package com.tiktok.open.sdk.share;

public enum Format { DEFAULT }
