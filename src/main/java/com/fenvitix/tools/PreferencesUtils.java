/*
 * Every read and write goes through one private preferences file, which also holds IT.getUUId's
 * uuid key.
 */
package com.fenvitix.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's flags in the app's SharedPreferences.
 */
public class PreferencesUtils {
    /**
     * Renaming this would lose all stored values, the install id included.
     */
    private static final String PREFERENCES_NAME = "intl_sdk_preferences";

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Package-private, so IT can share the same file.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
