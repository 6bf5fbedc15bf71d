// Stand-in for TikTok's Business SDK's standard event names (not served here).
package com.tiktok.appevents.base;

public enum EventName {
    REGISTRATION,
    LOGIN
}
