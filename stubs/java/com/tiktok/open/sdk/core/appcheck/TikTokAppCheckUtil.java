// Stand-in for TikTok's Open SDK (a sign-in service, not served here): whether a TikTok app is
// installed on the device.
package com.tiktok.open.sdk.core.appcheck;

import android.content.Context;
import android.content.pm.PackageManager;

public class TikTokAppCheckUtil {
    public static final TikTokAppCheckUtil INSTANCE = new TikTokAppCheckUtil();
    static final String[] PACKAGES = {"com.zhiliaoapp.musically", "com.ss.android.ugc.trill"};

    public boolean isTikTokAppInstalled(Context context) {
        return installedPackage(context) != null;
    }

    /** The installed TikTok app's package, or null. */
    public static String installedPackage(Context context) {
        for (String name : PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(name, 0);
                return name;
            } catch (PackageManager.NameNotFoundException ignored) {
                // not this one
            }
        }
        return null;
    }
}
