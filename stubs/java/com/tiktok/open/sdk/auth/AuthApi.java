// Stand-in for TikTok's Open SDK's authorization (a sign-in service, not served here): authorize
// starts the TikTok app with the request; TikTok answers on the redirect uri, whose query holds
// code, or errCode and error.
package com.tiktok.open.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tiktok.open.sdk.auth.utils.PKCEUtils;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

public class AuthApi {
    public static final String ACTION_AUTHORIZE = "com.tiktok.open.sdk.AUTHORIZE";
    private final Activity activity;

    public enum AuthMethod { TikTokApp }

    public AuthApi(Activity activity) {
        this.activity = activity;
    }

    public boolean authorize(AuthRequest request, AuthMethod method) {
        String tiktok = TikTokAppCheckUtil.installedPackage(activity);
        if (tiktok == null) {
            return false;
        }
        activity.startActivity(new Intent(ACTION_AUTHORIZE).setPackage(tiktok)
                .putExtra("client_key", request.clientKey)
                .putExtra("scope", request.scope)
                .putExtra("redirect_uri", request.redirectUri)
                .putExtra("state", request.state)
                .putExtra("code_challenge", PKCEUtils.codeChallenge(request.codeVerifier))
                .putExtra("code_challenge_method", "S256"));
        return true;
    }

    /** Null unless the intent carries an answer on redirectUri. */
    public AuthResponse getAuthResponseFromIntent(Intent intent, String redirectUri) {
        Uri answer = intent == null ? null : intent.getData();
        if (answer == null || !answer.toString().startsWith(redirectUri)) {
            return null;
        }
        String errCode = answer.getQueryParameter("errCode");
        return new AuthResponse(answer.getQueryParameter("code"), errCode == null ? 0 : Integer.parseInt(errCode),
                answer.getQueryParameter("error"), answer.getQueryParameter("error_description"));
    }
}
