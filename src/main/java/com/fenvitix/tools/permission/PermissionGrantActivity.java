/*
 * Gates app start-up on runtime permissions, then starts a configured main activity. Each resume
 * calls processPermission, which calls requestPermsWithDialog; that reports success at once when
 * nothing is denied, otherwise shows an optional warning dialog whose confirm button runs
 * autoRetryRequestPerm. That method calls requestPerms, whose system prompt answers through
 * onRequestPermissionsResult to the stored mListener with code 0 (granted), 12 (denied) or 13
 * (blocked, so the user is sent to a Settings dialog). A static permission-name set, a static
 * rationale-state map backed by preferences, and a dialog queue are shared across these calls. The
 * hand-off needs both a success result and window focus, in either order.
 */
package com.fenvitix.tools.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.ContextCompat;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLResultCallback;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.MetaDataUtils;
import com.fenvitix.tools.PreferencesUtils;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class PermissionGrantActivity extends Activity {
    /**
     * Keys read from manifest meta-data; the resource names below are resolved with getIdentifier
     * at run time, so a missing resource gives id 0 and the matching text or feature is skipped.
     */
    private static final String META_SHOW_WARNING_AGAIN = "INTLSDK_SHOW_PERMISSION_WARNING_AGAIN";
    private static final String META_GAME_ACTIVITY = "INTLSDK_GAME_ACTIVITY_CLASSNAME";
    private static final String META_GRANT_SETTINGS_TYPE = "INTLSDK_GRANT_SETTINGS_TYPE";
    private static final String META_DENY_SETTINGS_TYPE = "INTLSDK_DENY_SETTINGS_TYPE";
    private static final String META_EXIT_ENABLE_SETTINGS = "INTLSDK_EXIT_BUTTON_ENABLE";
    private static final String DEFAULT_UNITY_CLASSNAME = "com.unity3d.player.UnityPlayerActivity";
    private static final String PERMISSION_GRANT_LABEL = "intl_permission_grant_warning";
    private static final String PERMISSION_ALWAYS_DENIED_LABEL = "intl_always_denied_warning";
    private static final String PERMISSION_DIALOG_STYLE_LABEL = "INTLPermissionTheme";
    private static final String PERMISSION_CONFIRM_BUTTON_LABEL = "intl_permission_confirm";
    private static final String PERMISSION_CONFIRM_TITLE_LABEL = "intl_permission_title";
    private static final String PERMISSION_CANCEL_BUTTON_LABEL = "intl_permission_cancel";
    private static final String PERMISSION_SETTINGS_BUTTON_LABEL = "intl_permission_settings";
    private static final String PERMISSIONS_NEED_GRANTED_LABEL = "intl_permission_granted_list";

    private static final String DEF_TYPE_STRING = "string";
    private static final String DEF_TYPE_STYLE = "style";
    private static final String DEF_TYPE_ARRAY = "array";

    private Context mCtx;
    private Resources mRes;
    private String mPackageName;
    /**
     * Set only by a 0 result; together with isWindowHasFocus it decides when jumpToMainActivity
     * may leave this screen.
     */
    private boolean isPermissionProcessDone = false;
    private boolean isWindowHasFocus = false;
    private static final PreferencesUtils mPreferencesUtil = new PreferencesUtils();
    /**
     * Dialogs currently on screen, kept so showOneDialog can dismiss them and at most one stays
     * visible.
     */
    private Queue<AlertDialog> mShowedDialogs;

    /**
     * Last known rationale flag per permission; static, so it outlives this activity instance
     * within the process.
     */
    private static final HashMap<String, Boolean> mPermsStateMap = new HashMap<String, Boolean>();
    /**
     * Names of the platform's Manifest.permission constants; getDeniedPermissions counts only
     * names in this set, so any other permission string is never reported as denied.
     */
    private static final Set<String> mPermissions = new HashSet<>(1);
    /**
     * Filled once by getManifestPermissions and reused afterwards.
     */
    private List<String> mPermsFromManifest = new ArrayList<>(1);
    /**
     * Callback saved by requestPerms just before the system prompt and used by
     * onRequestPermissionsResult; it is overwritten by the next request, never cleared.
     */
    private INTLResultCallback<INTLResult> mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate only prepares state; the permission flow starts from onResume so it reruns
        // after the system prompt closes or the user returns from Settings.
        INTLSDK.initialize(this);
        mCtx = this.getApplicationContext();
        mRes = this.getResources();
        mPackageName = getPackageName();
        mShowedDialogs = new ArrayDeque<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so permission state is re-checked each time the activity comes
        // back to the front.
        processPermission();
    }

    private void recordShownDialog(AlertDialog dialog) {
        if(mShowedDialogs == null) mShowedDialogs = new ArrayDeque<>();
        if(dialog != null) mShowedDialogs.add(dialog);
    }

    private void dismissPreShownDialogs() {
        if(mShowedDialogs != null) {
            // Drains the whole queue; each dismiss is guarded so a dialog whose window is already
            // gone does not stop the rest from being dismissed.
            AlertDialog dialog = mShowedDialogs.poll();
            while(dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {}
                dialog = mShowedDialogs.poll();
            }
        }
    }

    private void showOneDialog(AlertDialog.Builder builder) {
        // The same builder is shown again after each denial, so earlier dialogs are dismissed
        // first to avoid stacking copies.
        dismissPreShownDialogs();
        AlertDialog dialog = builder.show();
        Window window = dialog.getWindow();
        // Window attributes are read after show(), when the dialog window exists, and centred
        // before being written back.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        recordShownDialog(dialog);
    }

    private void processPermission() {
        String[] permsGranted;
        // Optional string-array resource naming the permissions the app insists on; when absent,
        // permsGranted stays null and every denied manifest permission is requested.
        int resourceId = mRes.getIdentifier(PERMISSIONS_NEED_GRANTED_LABEL, DEF_TYPE_ARRAY, mPackageName);
        if (resourceId != 0) {
            permsGranted = getResources().getStringArray(resourceId);
        } else {
            permsGranted = null;
        }
        requestPermsWithDialog(new INTLResultCallback<INTLResult>() {
            @Override
            public void onResult(INTLResult result) {
                try{
                    // Only code 0 ends the flow here; codes 12 and 13 are handled inside
                    // autoRetryRequestPerm, and other codes are only logged.
                    if(result.ret_code_ == 0){
                        isPermissionProcessDone = true;
                        // Does nothing until the window also has focus; onWindowFocusChanged then
                        // retries the jump.
                        jumpToMainActivity();
                    }
                    INTLLog.d("request permissions status : " + result.toString());
                }catch (Exception e){
                    INTLLog.e(e.getMessage());
                }
            }
        }, permsGranted);
    }

    public void requestPermsWithDialog(final INTLResultCallback<INTLResult> listener, String... permissions) {
        try {
            if (mPermissions.isEmpty()) initializePermissionsMap();

            // check permissions from manifest . if all permissions have granted, return directly
            String[] permsFromManifest = getManifestPermissions();
            // If every manifest permission is granted, success is reported even when a designated
            // list is given.
            String[] intersection = getDeniedPermissions(permsFromManifest);
            if (intersection.length == 0) {
                INTLLog.d("all permissions have granted");
                listener.onResult(new INTLResult(0, 0, ""));
                return;
            }

            // check permissions user designated which have not granted
            if (permissions == null || permissions.length == 0
                    || (intersection = getDeniedPermissions(permissions)).length > 0) {
                int warningId = mRes.getIdentifier(PERMISSION_GRANT_LABEL, DEF_TYPE_STRING, mPackageName);
                int confirmBtnId = mRes.getIdentifier(PERMISSION_CONFIRM_BUTTON_LABEL, DEF_TYPE_STRING, mPackageName);
                // Without the warning text no dialog is shown and the request goes straight out
                // with a null builder, so later denials never bring back a warning.
                if (warningId == 0) {
                    INTLLog.i("set 'permission_grant_warning' in res/string.xml will popup a warning dialog");
                    autoRetryRequestPerm(intersection, listener, null);
                } else {
                    // Copied into a final local so the click listener below can capture it.
                    final String[] deniedPermissionsCopy = intersection;
                    final AlertDialog.Builder builder = createCustomDialog(META_GRANT_SETTINGS_TYPE);
                    builder.setPositiveButton(confirmBtnId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            autoRetryRequestPerm(deniedPermissionsCopy, listener, builder);
                        }
                    }).setMessage(warningId);
                    // Showing a dialog on a finishing or destroyed activity can fail, so the show
                    // is skipped then.
                    if(!this.isFinishing()&&!this.isDestroyed()){
                        showOneDialog(builder);
                    }
                }
                // Returns without calling the listener; the result arrives later through
                // autoRetryRequestPerm.
                return;
            }
        } catch (Exception e) {
            INTLLog.e("Unknown error " + e.getMessage());
        }
        // Reached when all designated permissions are granted or after a caught exception; both
        // report success.
        listener.onResult(new INTLResult(0, 0, ""));
    }

    /**
     * Requests deniedPermissions and keeps retrying until the result is no longer 12 or 13 or the
     * process exits. For 12 it re-shows the warning builder when there is one and the flag allows
     * (default true), otherwise asks again at once. For 13 it shows the always-denied dialog until
     * the permissions are granted in Settings.
     */
    private void autoRetryRequestPerm(final String[] deniedPermissions, final INTLResultCallback<INTLResult> resultListener, final AlertDialog.Builder builder) {
        requestPerms(new INTLResultCallback<INTLResult>() {
            @Override
            public void onResult(INTLResult result) {
                INTLLog.d("INTLSDK ret code = " + result.ret_code_);
                // 12: permissions denied, 13: permissions always denied
                if (result.ret_code_ == 12) {
                    if(builder != null && MetaDataUtils.readFromApplication(mCtx, META_SHOW_WARNING_AGAIN, true)) {
                        showOneDialog(builder);
                        return;
                    }
                    // process without warning dialog
                    requestPerms(this);
                } else if (result.ret_code_ == 13) {
                    // check all permissions if all have granted
                    if (getDeniedPermissions(deniedPermissions).length > 0) {
                        // go to settings and grant permissions to the application
                        showGoToGrantedDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Re-checked at click time because the user may have granted the
                                // permissions in Settings meanwhile.
                                if (getDeniedPermissions(deniedPermissions).length > 0) {
                                    // Same flag as for code 12, but here it defaults to false, so
                                    // without the meta-data the always-denied dialog repeats
                                    // instead.
                                    if (builder != null && MetaDataUtils.readFromApplication(mCtx, META_SHOW_WARNING_AGAIN, false)) {
                                        int confirmBtnId = mRes.getIdentifier(PERMISSION_CONFIRM_BUTTON_LABEL, DEF_TYPE_STRING, mPackageName);
                                        // Rebinds the warning's confirm button so pressing it
                                        // re-checks first and only then restarts the retry,
                                        // reporting success if nothing is denied anymore.
                                        builder.setPositiveButton(confirmBtnId, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (getDeniedPermissions(deniedPermissions).length > 0) {
                                                    autoRetryRequestPerm(deniedPermissions, resultListener, builder);
                                                } else {
                                                    resultListener.onResult(new INTLResult(0, 0, ""));
                                                }
                                            }
                                        });
                                        showOneDialog(builder);
                                        return;
                                    }
                                    // process without warning dialog
                                    showGoToGrantedDialog(this);
                                } else {
                                    resultListener.onResult(new INTLResult(0, 0, ""));
                                }
                            }
                        });
                    } else {
                        resultListener.onResult(new INTLResult(0, 0, ""));
                    }
                } else {
                    // Any other code, such as 0 when everything is granted, goes straight to the
                    // caller.
                    resultListener.onResult(result);
                }
            }
        }, deniedPermissions);
    }

    private void initializePermissionsMap() {
        // Reflection over the public fields of Manifest.permission; for a static field the
        // argument to get is ignored.
        Field[] fields = Manifest.permission.class.getFields();
        for (final Field field : fields) {
            String name = null;
            try {
                name = (String) field.get("");
            } catch (IllegalAccessException e) {
                INTLLog.e("could not access field " + e.getMessage());
            }
            mPermissions.add(name);
        }
    }

    /**
     * Requests permissions only when at least one is denied, but the system prompt receives the
     * full permissions array, not only the denied subset.
     */
    public void requestPerms(final INTLResultCallback<INTLResult> listener, String... permissions) {

        if (mPermissions.isEmpty()) {
            initializePermissionsMap();
        }

        String[] permissionsNotGranted = getDeniedPermissions(permissions);

        if (permissionsNotGranted.length > 0) {
            // When this returns false it has already sent code 13 to the listener, so no system
            // prompt is shown.
            if (shouldShowRationale(permissionsNotGranted, listener)) {
                mListener = listener;
                // onRequestPermissionsResult does not check this code; any result goes to
                // mListener.
                final int REQUEST_CODE = 100001;
                ActivityCompat.requestPermissions(PermissionGrantActivity.this, permissions, REQUEST_CODE);
            }
        } else {
            String message = "current sdk version is " + Build.VERSION.SDK_INT + ", all permissions granted";
            // With a null listener success is only logged.
            if (listener == null) {
                INTLLog.i(message);
            } else {
                listener.onResult(new INTLResult(0, 0, message));
            }
        }
    }

    public void requestPerms(final INTLResultCallback<INTLResult> listener) {
        requestPerms(listener, getManifestPermissions());
    }

    /**
     * Builds a non-cancelable dialog with optional style and title, a Settings button when
     * settingType's meta-data on this activity is non-empty, and an exit button unless disabled.
     * Callers add the positive button and message.
     */
    private AlertDialog.Builder createCustomDialog(String settingType) {
        int dialogStyleId = mRes.getIdentifier(PERMISSION_DIALOG_STYLE_LABEL, DEF_TYPE_STYLE, mPackageName);
        int confirmTitleId = mRes.getIdentifier(PERMISSION_CONFIRM_TITLE_LABEL, DEF_TYPE_STRING, mPackageName);
        int cancelBtnId = mRes.getIdentifier(PERMISSION_CANCEL_BUTTON_LABEL, DEF_TYPE_STRING, mPackageName);
        int settingBtnId = mRes.getIdentifier(PERMISSION_SETTINGS_BUTTON_LABEL, DEF_TYPE_STRING, mPackageName);
        AlertDialog.Builder builder;
        if (dialogStyleId == 0) {
            builder = new AlertDialog.Builder(PermissionGrantActivity.this);
        } else {
            builder = new AlertDialog.Builder(PermissionGrantActivity.this, dialogStyleId);
        }
        if (confirmTitleId != 0) builder.setTitle(confirmTitleId);

        final String jumpSettingType = MetaDataUtils.readFromActivity(this, settingType, "");
        if(!StringUtils.checkIsEmpty(jumpSettingType)) {
            builder.setNeutralButton(settingBtnId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A value of "detail", in any case, opens this app's details page; any other
                    // non-empty value opens general Settings. Either way, returning resumes the
                    // activity and restarts the permission check.
                    if (jumpSettingType.toLowerCase().equals("detail")) {
                        dismissPreShownDialogs();
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(settingsIntent);
                    } else {
                        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                        startActivityForResult(settingsIntent, 0);
                    }
                }
            });
        }

        // Any value other than "true", ignoring case, hides the exit button; without meta-data the
        // default "true" keeps it.
        if (MetaDataUtils.readFromApplication(this, META_EXIT_ENABLE_SETTINGS, "true").toLowerCase().equals("true")) {
            builder.setNegativeButton(cancelBtnId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The exit button ends the whole process rather than just this activity.
                    moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });
        }

        // The dialog cannot be closed by back or an outside tap; the user must press one of its
        // buttons.
        builder.setCancelable(false);
        return builder;
    }

    private void showGoToGrantedDialog(final DialogInterface.OnClickListener listener) {
        int denyTipStringId = mRes.getIdentifier(PERMISSION_ALWAYS_DENIED_LABEL, DEF_TYPE_STRING, mPackageName);
        int confirmBtnStringId = mRes.getIdentifier(PERMISSION_CONFIRM_BUTTON_LABEL, DEF_TYPE_STRING, mPackageName);
        INTLLog.d("alwaysDeniedId = " + denyTipStringId + ", confirmBtnId = " + confirmBtnStringId);
        // Uses the deny meta-data key, so the Settings button on this dialog can be configured
        // separately from the grant warning's.
        AlertDialog.Builder builder = createCustomDialog(META_DENY_SETTINGS_TYPE);
        builder.setPositiveButton(confirmBtnStringId, listener).setMessage(denyTipStringId);
        showOneDialog(builder);
    }

    /**
     * Compares each permission's previous rationale flag with the current one from the system.
     * Returns false and sends 13 when some permission had the flag before, the current flag is
     * false, and no permission kept its state. Example: CAMERA stored true, now false:
     * isPreGrantedAfterNotGranted true, isStateUnchanged false, result 13. Stored false and now
     * false: unchanged, so it returns true. A null listener returns true at once and touches no
     * state.
     */
    private boolean shouldShowRationale(String[] permsNeedToAsk, INTLResultCallback<INTLResult> completeListener) {
        if (null == completeListener)
            return true;
        boolean isAskAfterDenied = false;
        boolean isPreGrantedAfterNotGranted = false;
        boolean isStateUnchanged = false;
        // isAskAfterDenied is not reset per permission; once any permission shows a rationale it
        // stays true for the rest of the loop.
        for (String permission : permsNeedToAsk) {
            boolean isPreRationaleState = false;
            if (mPermsStateMap.containsKey(permission)) {
                isPreRationaleState = mPermsStateMap.get(permission);
            }
            if (!isPreRationaleState) {
                // Preferences are read only while the cached value is false; a cached true is used
                // as is.
                isPreRationaleState = PreferencesUtils.getBoolean(mCtx, permission, false);
                mPermsStateMap.put(permission, isPreRationaleState);
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionGrantActivity.this, permission)) {
                // Stores true once the system reports a rationale; nothing here writes it back to
                // false.
                PreferencesUtils.putBoolean(mCtx, permission, true);
                // user has denied
                isAskAfterDenied = true;
            }
            if (isPreRationaleState && !isAskAfterDenied) {
                isPreGrantedAfterNotGranted = true;
            }
            if (isPreRationaleState == isAskAfterDenied) {
                isStateUnchanged = true;
            }
            INTLLog.d(" isPreRationaleState " + isPreRationaleState + ", isCurRationaleState " + isAskAfterDenied + " " + permission);
        }

        // a. (granted - granted) or (denied - denied) => ask permissions directly
        // c. (denied - ) or ( - ) => ask permissions directly
        // b. (granted - ) => ask permissions , will log as (denied - )
        // => go to settings to grant permissions manually
        if (isPreGrantedAfterNotGranted && !isStateUnchanged && completeListener != null) {
            // case b
            completeListener.onResult(new INTLResult(13, 13, "check permissions by opening Settings"));
            return false;
        }
        return true;
    }

    /**
     * If the package lookup fails the cache stays empty, an empty array is returned, and the next
     * call tries again.
     */
    private String[] getManifestPermissions() {
        if (mPermsFromManifest.isEmpty()) {
            String[] permsFromManifest = null;
            PackageInfo packageInfo = null;
            try {
                INTLLog.d(mPackageName);
                packageInfo = mCtx
                        .getPackageManager()
                        .getPackageInfo(mPackageName,
                                PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                INTLLog.e("A problem occurred when retrieving permissions" + e.getStackTrace().toString());
            }

            if (packageInfo != null) {
                permsFromManifest = packageInfo.requestedPermissions;
                if (permsFromManifest != null) {
                    // add permissions from manifest
                    Collections.addAll(mPermsFromManifest, permsFromManifest);
                }
            }
        }
        INTLLog.d("Manifest contained permission: " + Arrays.deepToString(mPermsFromManifest.toArray()));
        return mPermsFromManifest.toArray(new String[mPermsFromManifest.size()]);
    }

    /**
     * A permission counts as denied only when not granted and present in mPermissions; anything
     * else, such as an app-defined permission, is skipped.
     */
    private String[] getDeniedPermissions(String... allPermissions) {
        List<String> permissionNotGranted = new ArrayList<>(1);
        for (String permission : allPermissions) {
            int response = ContextCompat.checkSelfPermission(getApplicationContext(), permission);
            if (response != PackageManager.PERMISSION_GRANTED && mPermissions.contains(permission)) {
                permissionNotGranted.add(permission);
            }
        }
        INTLLog.d("permission not granted : " + Arrays.deepToString(permissionNotGranted.toArray()));
        return permissionNotGranted.toArray(new String[permissionNotGranted.size()]);
    }

    /**
     * Fails at the first permission that is denied, or whose app-op is not allowed; a permission
     * without an app-op relies on checkSelfPermission alone. An empty argument list gives true.
     */
    public boolean hasPermission(String... perms) {
        final List<String> permissions = Arrays.asList(perms);
        for (String perm : permissions) {
            int res = ContextCompat.checkSelfPermission(this, perm);
            if (res == PackageManager.PERMISSION_DENIED) {
                return false;
            }
            String op = AppOpsManagerCompat.permissionToOp(perm);
            if (StringUtils.checkIsEmpty(op)) continue;
            if (AppOpsManagerCompat.noteProxyOp(this, op, mPackageName)
                    != AppOpsManagerCompat.MODE_ALLOWED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(null != mListener){
            // On success the result is 0. If shouldShowRationale returns false, it has already
            // sent 13 itself, so nothing more is sent here. An interrupted request has empty
            // arrays and counts as denied.
            if(permissions.length > 0 && hasPermission(permissions)){
                mListener.onResult(new INTLResult(0, 0, ""));
            }else if(shouldShowRationale(permissions, mListener)){
                // The message lists only the still-denied permissions that are in mPermissions.
                String[] denied = getDeniedPermissions(permissions);
                mListener.onResult(new INTLResult(12, 12, Arrays.deepToString(denied)));
            }
            // shouldShowRationale with a null listener returns true before reading or storing any
            // state, so this log line changes nothing.
            INTLLog.e("，" + hasPermission(permissions) + "，" + shouldShowRationale(permissions, null));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus may come before or after the permission result; storing it here and retrying the
        // jump covers the case where the result came first.
        isWindowHasFocus = hasFocus;
        jumpToMainActivity();
    }

    private void jumpToMainActivity() {
        if (isWindowHasFocus && isPermissionProcessDone) {
            try {
                // The launching intent is reused, so its extras and data reach the main activity;
                // only its target class is replaced.
                Intent arguments = getIntent();
                if (arguments == null) {
                    arguments = new Intent();
                }
                arguments.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                arguments.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Read from this activity's own meta-data, falling back to the default class name.
                String name = MetaDataUtils.readFromActivity(this, META_GAME_ACTIVITY, DEFAULT_UNITY_CLASSNAME);
                arguments.setClassName(mCtx , name);
                startActivity(arguments);
                // Finishing means back navigation from the main activity does not return to this
                // screen.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
