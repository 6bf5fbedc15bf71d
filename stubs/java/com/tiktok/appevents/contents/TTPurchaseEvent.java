// Stand-in for TikTok's Business SDK's purchase event (not served here).
package com.tiktok.appevents.contents;

public class TTPurchaseEvent {
    public static TTContentsEvent.Builder newBuilder() {
        return new TTContentsEvent.Builder("Purchase");
    }
}
