/*
 * Listener that receives the TikTok SDK initialization outcome from TikTokEvent's init callback.
 */
package com.fenvitix.analytics;

import com.tiktok.TikTokBusinessSdk;

public interface TikTokEventInterface {
    void initSuccess(TikTokBusinessSdk.TTConfig ttConfig);

    void initFail(int code, String msg);
}
