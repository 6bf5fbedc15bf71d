// Stand-in for TikTok's Business SDK's content event (not served here).
package com.tiktok.appevents.contents;

import com.tiktok.appevents.base.TTBaseEvent;

public class TTContentsEvent {
    public static class Builder extends TTBaseEvent.Builder {
        Builder(String eventName) {
            super(eventName);
        }
    }
}
