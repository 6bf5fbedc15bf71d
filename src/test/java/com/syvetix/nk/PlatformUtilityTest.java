/*
 * Exercises PlatformUtility's static helpers against the launched MainActivity, which they reach
 * without being passed it. Notification state is set and read through the Robolectric shadow of
 * the activity's NotificationManager. Started intents are read through the activity's shadow, and
 * the review request through the PlayReview log tag.
 */
package com.syvetix.nk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(HostRunner.class)
public class PlatformUtilityTest {
    private final AndroidHost host = new AndroidHost();
    private MainActivity activity;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() throws Exception {
        host.grantManifestPermissions();
        activity = host.launch(null);
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    @Test
    public void pushFollowsTheNotificationSetting() {
        // isPushEnabled follows the manager's enabled flag in both directions, so it reflects the
        // current setting rather than the first read.
        notifications.setNotificationsEnabled(false);
        assertFalse(PlatformUtility.isPushEnabled());
        notifications.setNotificationsEnabled(true);
        assertTrue(PlatformUtility.isPushEnabled());
    }

    @Test
    public void applicationSettingShowsThisAppsDetails() {
        PlatformUtility.openApplicationSetting();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is package: followed by the app's package name, so the details page opens
        // for this app.
        assertEquals(Uri.parse("package:com.norvevan.nikke"), intent.getData());
    }

    @Test
    public void reviewFlowIsLaunchedOnceTheRequestIsGranted() {
        PlatformUtility.openReview();
        // Nothing is logged until AndroidHost.idle runs the pending work, so the flow is launched
        // only after the review request completes; the log line names the activity it ran on.
        assertTrue(AndroidHost.log("PlayReview").isEmpty());
        AndroidHost.idle();
        assertEquals(List.of("review flow launched on com.syvetix.nk.MainActivity"), AndroidHost.log("PlayReview"));
    }

    @Test
    public void postedNotificationsAreCancelled() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The channel is created first so that the builders' channel id c refers to an existing
        // channel.
        manager.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_LOW));
        manager.notify(1, new Notification.Builder(activity, "c").setSmallIcon(android.R.drawable.stat_notify_chat).build());
        manager.notify(2, new Notification.Builder(activity, "c").setSmallIcon(android.R.drawable.stat_notify_chat).build());
        // Two distinct ids give two posted notifications, so the cancel is seen to clear more than
        // one.
        assertEquals(2, notifications.size());
        PlatformUtility.cancelAllNotifications();
        assertEquals(0, notifications.size());
    }

    @Test
    public void systemPropertyOrItsDefault() {
        // Under Robolectric the model property reads robolectric, and a key that doesn't exist
        // returns the default passed in.
        assertEquals("robolectric", PlatformUtility.getSystemProperty("ro.product.model", "none"));
        assertEquals("none", PlatformUtility.getSystemProperty("no.such.key", "none"));
    }
}
