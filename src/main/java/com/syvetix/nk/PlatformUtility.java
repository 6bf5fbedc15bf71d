/*
 * Provides static helpers for notifications, app settings, the in-app review and system
 * properties. Every method except getSystemProperty uses the activity stored by initialize, so
 * initialize must run first, as MainActivity.onCreate does. @Keep stops shrinking from removing or
 * renaming these members, so they can be found by name.
 */
package com.syvetix.nk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.lang.reflect.Method;

@Keep
public class PlatformUtility {
    /**
     * Holds the last activity passed to initialize and is never cleared.
     */
    private static Activity _activity;

    public static void initialize(Activity activity) {
        _activity = activity;
    }

    @Keep
    public static boolean isPushEnabled() {
        return NotificationManagerCompat.from(_activity).areNotificationsEnabled();
    }

    @Keep
    public static void openApplicationSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", _activity.getPackageName(), null));
        _activity.startActivity(intent);
    }

    @Keep
    public static void openReview() {
        ReviewManager manager = ReviewManagerFactory.create(_activity);
        // The review flow is launched only when this request succeeds; a failed request and the
        // launch result are both dropped without any report.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(_activity, reviewInfo);
                flow.addOnCompleteListener(innerTask -> {
                    boolean isResultOk = innerTask.isSuccessful();
                });
            }
        });
    }

    @Keep
    public static void cancelAllNotifications() {
        NotificationManager manager = (NotificationManager)_activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    @Keep
    public static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            // SystemProperties is reached by reflection; any failure, such as a missing class or
            // method, is logged and the default is returned.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            value = (String)method.invoke(clazz, key, defaultValue);
        } catch (Exception e) {
            Log.e("Nikke", "[PlatformUtility.getSystemProperty] " + e.toString());
        }

        return value;
    }
}
