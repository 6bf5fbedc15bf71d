/*
 * Reports the Twitter plugin and reads a version string from the host app's package info.
 * initialize sends the report, with empty channel and SDK version fields, only once INTLSDK has an
 * activity; otherwise it logs a warning.
 */
package com.fenvitix.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

public class TwitterUtil {

    public static final String TWITTER_CHANNEL = "INTLTwitter";

    public static final String TWITTER_PLUGIN = "INTLTwitter";

    public static final String TWITTER_PACKAGE_NAME = "com.twitter.android";

    public static void initialize(String tag) {
        Activity activity = INTLSDK.getActivity();
        if (activity != null) {
            IT.reportPlugin(TWITTER_PLUGIN, "1.29.02.061", "",
                    "", tag);
        } else {
            INTLLog.w("[ " + tag + "] must execute INTLSDK.initialize() first !!!");
        }
    }

    /**
     * Returns the versionName of the host app's own package, or an empty string if the package
     * lookup fails or INTLSDK has no activity yet.
     */
    public static String getSDKVersion(String tag){
        String versionName = "";
        try {
            PackageManager manager = INTLSDK.getActivity().getPackageManager();
            // GET_SIGNATURES is requested, but only versionName is read from the result.
            PackageInfo info = manager.getPackageInfo(
                    INTLSDK.getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        INTLLog.e("[ " + tag + " ] sdkVersion : sdkVersion" + versionName);
        return versionName;
    }
}
