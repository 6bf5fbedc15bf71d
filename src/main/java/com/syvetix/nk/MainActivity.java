/*
 * Hosts the Unity player and connects it to the INTL SDK and the platform. onCreate forwards
 * surface size changes to Unity, initializes the SDK before handing it any deep link from the
 * launch intent, asks for permissions, then gives PlatformUtility this activity. Later activity
 * results, permission results and new intents are passed on to the SDK, and onStart and onStop
 * tell Unity whether the activity is stopped.
 */
package com.syvetix.nk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvitix.api.INTLSDK;
import com.syvetix.bgdownloader.CustomUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends CustomUnityPlayerActivity {
    static {
        // Runs once when the class is first loaded, so these native libraries are in place before
        // onCreate runs.
        try {
            System.loadLibrary("INTLFoundation");
            System.loadLibrary("INTLCore");
            System.loadLibrary("INTLUnityAdapter");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private final int PermissionRequestCode = 100;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The surface is looked up by its resource name rather than a generated id; getIdentifier
        // returns 0 when no such name exists.
        SurfaceView surface = mUnityPlayer.findViewById(getResources().getIdentifier("unitySurfaceView", "id", getPackageName()));
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Sends "width,height" in ASCII digits, for example "1920,1080", to ResolutionManager
                // on every surface size change.
                UnityPlayer.UnitySendMessage("ResolutionManager", "OnSurfaceChanged", String.format(Locale.ROOT, "%d,%d", width, height));
            }
            public final void surfaceCreated(SurfaceHolder holder) {}
            public final void surfaceDestroyed(SurfaceHolder holder) {}
        });

        // Initialization comes first so the SDK is ready for the deep link and for the events
        // forwarded below.
        INTLSDK.initialize(this);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if(uri != null) {
            INTLSDK.Deeplink.receive(uri.toString());
        }

        RequestDynamicPermissions();

        PlatformUtility.initialize(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // "false" means the activity is visible again; onStop sends "true" to the same method.
        UnityPlayer.UnitySendMessage("PublisherManagerBehaviour", "OnAndroidActivityStop", "false");
    }

    @Override
    protected void onStop() {
        super.onStop();

        UnityPlayer.UnitySendMessage("PublisherManagerBehaviour", "OnAndroidActivityStop", "true");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The SDK receives the whole intent, and a data URI, when present, is also passed on as a
        // deep link string, as in onCreate.
        INTLSDK.onNewIntent(intent);

        Uri uri = intent.getData();
        if(uri != null) {
            INTLSDK.Deeplink.receive(uri.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result this activity receives goes to the SDK after the base class has handled it.
        INTLSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        INTLSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Requests, in one batch, only the listed permissions that are non-null and not yet granted;
     * if none remain, no request is made and no dialog appears. If only WRITE_EXTERNAL_STORAGE is
     * missing, a one-element array is requested under request_code.
     */
    private void RequestPermission(Activity activity, List<String> permissionList, int request_code) {
        if (activity == null || permissionList == null)
            return;

        List<String> request_permission_list = new ArrayList<String>();
        for (int index = 0; index < permissionList.size(); index++) {
            String permission = permissionList.get(index);
            if (permission != null && ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                request_permission_list.add(permission);
            }
        }

        if (request_permission_list.size() > 0) {
            ActivityCompat.requestPermissions(activity, request_permission_list.toArray(new String[request_permission_list.size()]), request_code);
        }
    }

    /**
     * The answer arrives in onRequestPermissionsResult with request code 100, which passes it to
     * the SDK.
     */
    private void RequestDynamicPermissions() {
        List<String> permissionList = new ArrayList<String>();
        permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissionList.add(Manifest.permission.VIBRATE);
        permissionList.add(Manifest.permission.INTERNET);
        permissionList.add(Manifest.permission.WAKE_LOCK);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RequestPermission(this, permissionList, PermissionRequestCode);
    }
}
