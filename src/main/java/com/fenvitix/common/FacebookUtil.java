/*
 * Sets up the Facebook SDK once the host SDK has an activity, and reports the plugin's details.
 * initialize reads the app id from INTLConfig, then applies it and initializes the SDK only if the
 * SDK isn't already initialized. Debug mode, app-event logging and the plugin report run on every
 * call that has an activity. getSDKVersion only reads and logs the SDK's version string.
 */
package com.fenvitix.common;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

public class FacebookUtil {


    public static final String FACEBOOK_APP_ID = "FACEBOOK_APP_ID";
    public static final String FACEBOOK_CHANNEL = "Facebook";
    public static final int FACEBOOK_CHANNELID = 4;

    public static final String FACEBOOK_PLUGIN = "INTLFacebook";

    public static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

    public static void initialize(String tag) {
        Activity activity = INTLSDK.getActivity();
        if (activity != null){
            if(!FacebookSdk.isInitialized()){
                // An unset key yields an empty id, and that empty id is still passed to
                // setApplicationId.
                String facebook_app_id = INTLConfig.getConfig(FACEBOOK_APP_ID, "");
                INTLLog.i("[ " + tag + " ] facebook app id : " + facebook_app_id);
                FacebookSdk.setApplicationId(facebook_app_id);
                FacebookSdk.sdkInitialize(activity.getApplicationContext());
            }else{
                INTLLog.w("[ " + tag + " ] Facebook has init, not need to init again");
            }
            // These steps sit outside the isInitialized check, so a repeat call still refreshes
            // debug mode and adds APP_EVENTS logging again.
            FacebookSdk.setIsDebugEnabled(IT.getDebugMode(FACEBOOK_CHANNEL, false));
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            IT.reportPlugin(FACEBOOK_PLUGIN, "1.29.02.061", FACEBOOK_CHANNEL,
                    FacebookSdk.getSdkVersion(), tag);
        } else {
            INTLLog.w("[ " + tag + "] must execute INTLSDK.initialize() first !!!");
        }
    }

    public static String getSDKVersion(String tag){
        String sdkVersion = FacebookSdk.getSdkVersion();
        INTLLog.e("[ " + tag + " ] sdkVersion : " + sdkVersion);
        return sdkVersion;
    }
}
