/*
 * Tests PermissionGrantActivity, the launcher activity that checks permissions before it opens the
 * game activity. The launcher helper grants every manifest permission, optionally denies one, and
 * sets the activity up with a "from" extra. The tests then drive its dialogs and feed
 * onRequestPermissionsResult directly. A boolean preference keyed by the permission name marks a
 * permission that was denied before. When the system also shows no rationale for it, the activity
 * treats the permission as denied for good. requestPerms reports to its callback with ret codes
 * such as 0 and 13.
 */
package com.fenvitix.tools.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.fenvitix.api.INTLResult;
import com.fenvitix.tools.PreferencesUtils;
import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test denies a permission of its own: the activity keeps what it learned of each
 * permission for the life of the process.
 */
@RunWith(HostRunner.class)
public class PermissionGrantActivityTest {
    private final AndroidHost host = new AndroidHost();

    /**
     * setup runs the activity through create, start and resume. idle then lets a dialog shown from
     * those steps appear before the test looks for it.
     */
    private ActivityController<PermissionGrantActivity> launcher(String denied) throws Exception {
        host.grantManifestPermissions();
        if (denied != null) {
            shadowOf(host.app).denyPermissions(denied);
        }
        Intent intent = host.launcherIntent(null).putExtra("from", "launcher");
        ActivityController<PermissionGrantActivity> launcher = Robolectric.buildActivity(PermissionGrantActivity.class, intent).setup();
        AndroidHost.idle();
        return launcher;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * The idle call lets the button's follow-up, a permission request or another dialog, run
     * before the next check.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AndroidHost.idle();
    }

    @Test
    public void allGrantedOpensTheGameActivityOnceTheWindowHasFocus() throws Exception {
        ActivityController<PermissionGrantActivity> launcher = launcher(null);
        // With every permission granted, nothing starts until the window gains focus.
        assertNull(shadowOf(host.app).peekNextStartedActivity());

        launcher.windowFocusChanged(true);
        Intent game = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.syvetix.nk.MainActivity", game.getComponent().getClassName());
        assertEquals("launcher", game.getStringExtra("from"));
        // Only the two flags are masked out, because the intent may carry others. The "from" extra
        // is forwarded unchanged, and the launcher finishes itself.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                game.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void deniedPermissionWarnsAsksAndWarnsAgainOnDenial() throws Exception {
        String vibrate = Manifest.permission.VIBRATE;
        ActivityController<PermissionGrantActivity> launcher = launcher(vibrate);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game needs these permissions to run. Please allow them.", message(warning));

        click(warning, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(launcher.get()).getLastRequestedPermission();
        // The positive button asks the system for exactly the denied permissions and nothing else.
        assertArrayEquals(new String[]{vibrate}, request.requestedPermissions);

        // the user denies: the system now shows a rationale for it (result 12)
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(vibrate, true);
        // The denial is fed back under the request code the activity itself used, taken from the
        // recorded request.
        launcher.get().onRequestPermissionsResult(request.requestCode, new String[]{vibrate}, new int[]{PackageManager.PERMISSION_DENIED});
        AndroidHost.idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A fresh warning dialog is shown, not the first one reopened, and the launcher keeps
        // running instead of finishing.
        assertNotSame(warning, again);
        assertTrue(again.isShowing());
        assertEquals("The game needs these permissions to run. Please allow them.", message(again));
        assertFalse(launcher.get().isFinishing());
    }

    @Test
    public void permissionDeniedForGoodLeadsToTheAppsSettings() throws Exception {
        String wakeLock = Manifest.permission.WAKE_LOCK;
        // denied before, and the system shows no rationale any more (result 13)
        PreferencesUtils.putBoolean(host.app, wakeLock, true);
        ActivityController<PermissionGrantActivity> launcher = launcher(wakeLock);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Some permissions were denied for good. Please allow them in Settings.", message(settings));
        // For a permission denied for good the activity makes no system request. It offers the
        // settings dialog instead, whose neutral button opens the app's details page for this
        // package.
        assertNull(shadowOf(launcher.get()).getLastRequestedPermission());
        click(settings, DialogInterface.BUTTON_NEUTRAL);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.norvevan.nikke"), intent.getData());
    }

    @Test
    public void aDenialForGoodIsReportedOnce() throws Exception {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ActivityController<PermissionGrantActivity> launcher = launcher(null);
        shadowOf(host.app).denyPermissions(storage);
        List<INTLResult> results = new ArrayList<>();
        // The callback collects every result, so the test can show that the denial below is
        // reported once and no more.
        launcher.get().requestPerms(results::add, storage);

        // denied before, and now for good: the system shows no rationale any more
        PreferencesUtils.putBoolean(host.app, storage, true);
        launcher.get().onRequestPermissionsResult(100001, new String[]{storage}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, results.size());
        // Ret code 13 marks the denied-for-good case, and it arrives as the only result.
        assertEquals(13, results.get(0).ret_code_);
    }

    @Test
    public void namesThatAreNoPlatformPermissionsAreNeverDenied() throws Exception {
        ActivityController<PermissionGrantActivity> launcher = launcher(null);
        List<INTLResult> results = new ArrayList<>();
        // A name that is no platform permission is answered at once with 0, and no system request
        // is made. hasPermission still reports false for it.
        launcher.get().requestPerms(results::add, "com.norvevan.nikke.permission.NOT_PLATFORM");

        assertEquals(1, results.size());
        assertEquals(0, results.get(0).ret_code_);
        assertNull(shadowOf(launcher.get()).getLastRequestedPermission());
        assertFalse(launcher.get().hasPermission("com.norvevan.nikke.permission.NOT_PLATFORM"));
    }
}
