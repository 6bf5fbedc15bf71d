// Stand-in for TikTok's Open SDK's sharing (not served here): share starts the TikTok app with
// the request; TikTok answers the request's result activity with the error code and message in
// the extras _aweme_open_sdk_params_error_code and _aweme_open_sdk_params_error_msg.
package com.tiktok.open.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

public class ShareApi {
    public static final String ACTION_SHARE = "com.tiktok.open.sdk.SHARE";
    private final Activity activity;

    public ShareApi(Activity activity) {
        this.activity = activity;
    }

    public boolean share(ShareRequest request) {
        String tiktok = TikTokAppCheckUtil.installedPackage(activity);
        if (tiktok == null) {
            return false;
        }
        activity.startActivity(new Intent(ACTION_SHARE).setPackage(tiktok)
                .putExtra("client_key", request.clientKey)
                .putExtra("media_type", request.mediaContent.mediaType.name())
                .putStringArrayListExtra("media_paths", request.mediaContent.mediaPaths)
                .putExtra("format", request.format.name())
                .putExtra("app_name", request.appName)
                .putExtra("caller_package", activity.getPackageName())
                .putExtra("result_activity", request.resultActivityFullPath));
        return true;
    }

    public ShareResponse getShareResponseFromIntent(Intent intent) {
        return new ShareResponse(intent.getIntExtra("_aweme_open_sdk_params_error_code", 0),
                intent.getStringExtra("_aweme_open_sdk_params_error_msg"));
    }
}
