/*
 * Checks that MainActivity passes platform events on to the Unity side and to INTLSDK. It reads
 * what each side received from AndroidHost.log under the tags Unity and INTL. The host starts the
 * launcher and then the game activity. Its surfaceChanged, pause, stop and newIntent calls drive
 * the lifecycle steps whose effects are checked.
 */
package com.syvetix.nk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenvitix.api.INTLSDK;
import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(HostRunner.class)
public class MainActivityTest {
    private final AndroidHost host = new AndroidHost();

    @Test
    public void startSendsSurfaceSizeAndRequestsOnlyMissingPermissions() throws Exception {
        host.grantManifestPermissions();
        host.startLauncher(null);
        // Denying two permissions after the grant makes them the only missing ones, so the startup
        // request must list exactly these two, in this order.
        shadowOf(host.app).denyPermissions(Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        MainActivity activity = host.startGame();
        host.surfaceChanged(1280, 720);

        // The surface size reaches Unity as a call string with the width and height in ASCII
        // digits.
        assertTrue(AndroidHost.log("Unity").contains("ResolutionManager.OnSurfaceChanged(1280,720)"));
        Locale locale = Locale.getDefault();
        try {
            // a locale with digits of its own
            Locale.setDefault(new Locale("fa"));
            // A locale-sensitive number format would write other digits here; the assertion below
            // shows 800,600 still arrives in ASCII.
            host.surfaceChanged(800, 600);
        } finally {
            // Restored in finally, so a failing call can't leave the default locale changed for
            // later tests.
            Locale.setDefault(locale);
        }
        assertTrue(AndroidHost.log("Unity").contains("ResolutionManager.OnSurfaceChanged(800,600)"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 100 is the request code of the startup permission request;
        // activityAndPermissionResultsReachTheSdk passes the same code back.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK}, request.requestedPermissions);
        // The started game activity becomes INTLSDK's activity.
        assertEquals(activity, INTLSDK.getActivity());
    }

    @Test
    public void foregroundAndBackgroundReachUnity() throws Exception {
        host.grantManifestPermissions();
        host.launch(null);
        // The whole Unity log is these two lines in this order, so pause reports false and stop
        // reports true.
        host.main.pause().stop();

        assertEquals(List.of("PublisherManagerBehaviour.OnAndroidActivityStop(false)",
                "PublisherManagerBehaviour.OnAndroidActivityStop(true)"), AndroidHost.log("Unity"));
    }

    @Test
    public void deepLinksAtLaunchAndOnNewIntentReachTheSdk() throws Exception {
        host.grantManifestPermissions();
        host.launch("game://launch/1");
        host.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://news/2")));

        List<String> sdk = AndroidHost.log("INTL");
        // The launch deep link reaches the SDK with an empty channel and json and with deferred
        // false; the onNewIntent one is logged both as the raw intent and as a deep link.
        assertTrue(sdk.contains("deeplink received: game://launch/1, channel=, deferred=false, json="));
        assertTrue(sdk.stream().anyMatch(line -> line.startsWith("INTLSDK onNewIntent: Intent { act=android.intent.action.VIEW")));
        assertTrue(sdk.contains("deeplink received: game://news/2, channel=, deferred=false, json="));
    }

    @Test
    public void activityAndPermissionResultsReachTheSdk() throws Exception {
        host.grantManifestPermissions();
        host.launch(null);
        List<Integer> received = new ArrayList<>();
        // requestCode * 10 + resultCode packs both into one number: request 7 with
        // RESULT_FIRST_USER, which is 1, gives 71.
        INTLSDK.registerActivityEventHandler((requestCode, resultCode, data) -> received.add(requestCode * 10 + resultCode));

        shadowOf(host.main.get()).callOnActivityResult(7, Activity.RESULT_FIRST_USER, new Intent());
        host.main.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.VIBRATE}, new int[]{0});

        // Only the activity result reaches the registered handler; the permission result shows up
        // in the INTL log instead.
        assertEquals(List.of(71), received);
        assertTrue(AndroidHost.log("INTL").contains("INTLSDK onRequestPermissionsResult: requestCode=100, permissions=[android.permission.VIBRATE], grantResults=[0]"));
    }
}
