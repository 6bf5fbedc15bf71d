/*
 * Every reader takes the same path: fetch a meta-data Bundle from PackageManager, look the key up,
 * give the default when the bundle or the key is missing, and convert the raw value with toString.
 */
package com.fenvitix.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenvitix.foundation.INTLLog;

/**
 * Reads meta-data from the manifest, giving the default when the key is missing.
 */
public class MetaDataUtils {
    public static boolean readFromApplication(Context context, String key, boolean defaultValue) {
        Object value = get(applicationMetaData(context), key);
        // Parsed from the value's text: a Boolean true gives "true" and so true, while "1" or
        // Integer 1 give false, not the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    public static String readFromApplication(Context context, String key, String defaultValue) {
        Object value = get(applicationMetaData(context), key);
        // Non-string values come back as text, e.g. Integer 5 as "5".
        return value == null ? defaultValue : value.toString();
    }

    public static String readFromActivity(Activity activity, String key, String defaultValue) {
        // Reads this activity's own meta-data, not the application's.
        Bundle metaData = null;
        try {
            metaData = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            INTLLog.e("readFromActivity " + key + ": " + e.getMessage());
        }
        Object value = get(metaData, key);
        return value == null ? defaultValue : value.toString();
    }

    private static Bundle applicationMetaData(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            INTLLog.e("readFromApplication: " + e.getMessage());
            return null;
        }
    }

    private static Object get(Bundle metaData, String key) {
        return metaData == null ? null : metaData.get(key);
    }
}
