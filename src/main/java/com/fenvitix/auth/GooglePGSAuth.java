/*
 * Signs the player into Google Play Games Services and reports every outcome to the host SDK
 * through IT.onPluginRetCallback. login checks preconditions, registers a one-shot activity-result
 * handler under NUDGE_ACTIVITY_CODE, then calls GooglePGSController.initAndNudge. Either that call
 * returning true or the nudge activity returning leads to an isAuthenticated check, which can fall
 * back to an interactive signIn when force_sign_in is requested. Once authenticated, onPGSAuth
 * starts two independent async requests: one for the player id (reported with code 101) and one
 * for a server-side auth code (reported with code 106). Login failures are reported through
 * onFailedToLogin with code 101.
 */
package com.fenvitix.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.fenvitix.GooglePGSLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.TokenRefreshInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.pgs.GooglePGSController;
import com.fenvitix.tools.IT;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the PGS login plugin and its token-refresh hook; it keeps no per-login fields, so
 * each login's state travels only in the INTLBaseParams passed down the callback chain.
 */
public class GooglePGSAuth implements AuthInterface, TokenRefreshInterface {
    private static final String GOOGLE_PGS_PLUGIN = "INTLGooglePGS";
    private static final int GOOGLE_PGS_CHANNEL_ID = 39;
    public static final String GOOGLE_PGS_CHANNEL = "GooglePGS";
    private static final int FORCE_SIGN_IN_ENABLED = 1;
    /**
     * Evaluates to 0; isForceSignInPGS treats every value other than FORCE_SIGN_IN_ENABLED (1) as
     * not forced.
     */
    private static final int FORCE_SIGN_IN_DEFAULT = FORCE_SIGN_IN_ENABLED - 1;

    private static final String GOOGLE_PGS_SERVER_PROJECT_ID_KEY = "GOOGLEPGS_SERVER_PROJECT_ID";
    private static final String GOOGLEPGS_ENABLE_PGS_KEY = "GOOGLEPGS_ENABLE_PGS";
    /**
     * Used both as the key in GooglePGSLifeCycleObserver.mActivityMessageQueue and as the request
     * code the registered handler compares against.
     */
    public static final int NUDGE_ACTIVITY_CODE = 1001;

    /**
     * Reports the plugin and its PGS SDK version only when an activity exists and the
     * play_games_sdk_version resource can be read; otherwise it logs and returns without
     * reporting.
     */
    public GooglePGSAuth(final String seq_id) {
        INTLLog.i("[ "+seq_id+"] GooglePGSAuth ctor");
        Activity activity = INTLSDK.getActivity();
        if (activity == null) {
            INTLLog.e("INTLSDK.getActivity() = null, failed to get PGS SDK version.");
            return;
        }
        String sdkVersion = "";
        try {
            sdkVersion = activity.getApplication().getResources().getString(R.string.play_games_sdk_version);
        } catch (Exception e) {
            INTLLog.e("resource not found, failed to get PGS SDK version.");
            return;
        }
        INTLLog.i("get PGS SDK version = "+sdkVersion);
        IT.reportPlugin(GOOGLE_PGS_PLUGIN, "null", GOOGLE_PGS_CHANNEL, sdkVersion, seq_id);
    }

    @Override
    public void login(final INTLBaseParams params, String extra_json) {
        INTLLog.i("[" + params.seq_id_ + "] googlePGS login() entered, methodId=" + params.method_id_ + ", permission=" + extra_json);
        final Activity activity = INTLSDK.getActivity();
        if (!canPerformPGSLogin(params, activity)) {
            return;
        }

        // The handler is registered before initAndNudge runs, so a result from the nudge activity
        // already has a handler to reach.
        GooglePGSLifeCycleObserver.mActivityMessageQueue.put(NUDGE_ACTIVITY_CODE, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // The handler removes itself before doing anything else, so it runs at most once
                // per registration.
                GooglePGSLifeCycleObserver.mActivityMessageQueue.delete(NUDGE_ACTIVITY_CODE);
                // Only the nudge request code continues the login; any other code is just logged,
                // and because the handler is already removed, this path produces no login
                // callback.
                if (requestCode == NUDGE_ACTIVITY_CODE) {
                    checkPGSAuthenticated(params, activity);
                } else {
                    INTLLog.i("[" + params.seq_id_ + "] nudge unexpected activity result: requestCode=" + requestCode + ", resultCode=" + resultCode);
                }
            }
        });
        // A true return checks authentication at once; otherwise the login continues only if the
        // handler registered above receives the nudge result.
        if (GooglePGSController.initAndNudge(activity)) {
            checkPGSAuthenticated(params, activity);
        }
    }

    @Override
    public void logout(INTLBaseParams params) {
        // Logout does not contact PGS; it reports result code 107 with a zero second value under
        // callback id 105.
        INTLLog.i( "[" + params.seq_id_ + "] no logout for Google PGS.");
        IT.onPluginRetCallback(105, new INTLResult(107, 0), params.seq_id_);
    }

    @Override
    public int getAuthOverTime() {
        return INTLAuth.getPluginWebAuthOverTime(45);
    }

    /**
     * The authentication state is checked asynchronously; all further work happens in
     * onPGSAuthenticated when the task completes.
     */
    private void checkPGSAuthenticated(final INTLBaseParams params, final Activity activity) {
        INTLLog.i("[" + params.seq_id_ + "] checkPGSAuthenticated()");
        final GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        Task<AuthenticationResult> checkAuthTask = gamesSignInClient.isAuthenticated();

        checkAuthTask.addOnCompleteListener(
                authResult -> onPGSAuthenticated(params, gamesSignInClient, authResult));
    }

    private void onPGSAuthenticated(final INTLBaseParams params, final GamesSignInClient gamesSignInClient, Task<AuthenticationResult> authResult) {
        // A failed check task is treated like an unauthenticated result, so it also falls through
        // to the force-sign-in or failure branch.
        AuthenticationResult _result = authResult.isSuccessful() ? authResult.getResult() : null;
        boolean isAuthenticated = _result != null && _result.isAuthenticated();
        INTLLog.i("[" + params.seq_id_ + "] isAuthenticated=" + isAuthenticated + ", taskSuccessful=" + authResult.isSuccessful());
        if (isAuthenticated) {
            INTLLog.i("[" + params.seq_id_ + "] PGS is authenticated");
            onPGSAuth(params, gamesSignInClient);
        } else if (isForceSignInPGS(params)) {
            notAuthenticatedSignIn(params, gamesSignInClient);
        } else {
            INTLLog.w("[" + params.seq_id_ + "] Google PGS is NOT Authenticated and not force sign-in — skipping signIn()");
            // Reported with retCode 9999 and thirdCode -1, since no PGS status code is available
            // here.
            onFailedToLogin(params, 9999, "Google PGS is NOT Authenticated", -1, "");
        }
    }

    private void notAuthenticatedSignIn(final INTLBaseParams params, final GamesSignInClient gamesSignInClient) {
        INTLLog.i("[" + params.seq_id_ + "] PGS is not authenticated, call signIn");
        // The task ends in one of three branches: success (checked again for isAuthenticated),
        // cancellation (retCode 2, thirdCode 2), or failure (retCode 9999). A successful but
        // unauthenticated result is reported as 9999 with thirdCode 2.
        gamesSignInClient.signIn().addOnCompleteListener(task -> {
            INTLLog.i("[" + params.seq_id_ + "] signIn callback: isSuccessful=" + task.isSuccessful() + ", isCanceled=" + task.isCanceled() + ", exception=" + task.getException());
            if (task.isSuccessful()) {
                AuthenticationResult result = task.getResult();
                if (result != null && result.isAuthenticated()) {
                    INTLLog.i("signIn task is successful, isAuthenticated = true");
                    INTLLog.i("[" + params.seq_id_ + "] signIn SUCCESS → calling onPGSAuth");
                    onPGSAuth(params, gamesSignInClient);
                } else {
                    INTLLog.i("signIn task is successful, but isAuthenticated = false");
                    onFailedToLogin(params, 9999, "PGS sign-in completed but not authenticated", 2, "");
                }
            } else if (task.isCanceled()) {
                Exception canceledReason = task.getException();
                String reason = (canceledReason != null) ? canceledReason.toString() : "";
                INTLLog.i("[" + params.seq_id_ + "] signIn CANCELLED, exception=" + reason);
                onFailedToLogin(params, 2, "PGS sign-in cancelled", 2, reason);
            } else {
                Exception e = task.getException();
                String reason = (e != null) ? e.toString() : "";
                INTLLog.e("signIn task is failed " + reason);
                int thirdCode = -1;
                // Only an ApiException supplies a PGS status code; any other exception, or none,
                // leaves thirdCode at -1.
                if (e instanceof ApiException) {
                    thirdCode = ((ApiException)e).getStatusCode();
                    INTLLog.e("PGS signIn failed, status=" + thirdCode);
                } else {
                    INTLLog.e("PGS signIn failed, ex is not instance of APIException");
                }
                INTLLog.e("[" + params.seq_id_ + "] signIn FAILED, thirdCode=" + thirdCode + ", exception=" + reason);
                onFailedToLogin(params, 9999, "PGS sign-in failed", thirdCode, reason);
            }
        });
    }

    /**
     * Fires the player-id request and the server-side access request without waiting on either, so
     * their two callbacks may arrive in any order.
     */
    private void onPGSAuth(final INTLBaseParams params, final GamesSignInClient gamesSignInClient) {
        INTLLog.i("[" + params.seq_id_ + "] onPGSAuth entered, methodId=" + params.method_id_);

        // Sync 模式：保留原有 auth_login session
        if (INTLConfig.getConfig(GOOGLEPGS_ENABLE_PGS_KEY, false) &&
                params.method_id_ == 102) {
            INTLLog.i("[" + params.seq_id_ + "] PGS sync mode: swapping method_id from AUTH_LOGIN("
                    + params.method_id_ + ") to ACTIVATE_PGS_SERVICE(179) to preserve original auth session");
            params.method_id_ = 179;
        }

        Activity activity = INTLSDK.getActivity();
        if (activity != null) {
            // Success is reported even if fetching the player fails; in that case player_id is the
            // empty string.
            PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener(
                    playerTask -> {
                        String playerId = "";
                        if (playerTask.isSuccessful() && playerTask.getResult() != null) {
                            playerId = playerTask.getResult().getPlayerId();
                            INTLLog.i(
                                    "[" + params.seq_id_ + "] playerId = " + playerId);
                        } else {
                            INTLLog.w( "[" + params.seq_id_ + "] failed to get player id");
                        }

                        onLoginSuccessAuthResultCallback(params, playerId);
                    });
        } else {
            INTLLog.w( "[" + params.seq_id_ + "] activityCur is null, go ahead");
        }

        INTLLog.i( "[" + params.seq_id_ + "] PGS is authenticated, continue to request server side auth code");
        // Falls back to an empty string when the config key is missing; that value is both sent to
        // PGS and echoed back as app_id.
        String serverAppId = INTLConfig.getConfig(GOOGLE_PGS_SERVER_PROJECT_ID_KEY, "");
        // Requests a refresh only when sign-in was not forced. For example, extra_json
        // {"force_sign_in":1} gives false, while a missing or empty extra_json gives true.
        boolean forceRefreshToken = !isForceSignInPGS(params);
        INTLLog.i( "[" + params.seq_id_ + "] requesting server side access, serverAppId=" + serverAppId + ", forceRefreshToken=" + forceRefreshToken);
        gamesSignInClient.requestServerSideAccess(serverAppId, forceRefreshToken)
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        INTLLog.i("[" + params.seq_id_ + "] requestServerSideAccess callback: isSuccessful=" + task.isSuccessful() + ", exception=" + task.getException());
                        if (task.isSuccessful()) {
                            String code = task.getResult();
                            INTLLog.i("[" + params.seq_id_ + "] requestServerSideAccess success");
                            // The plugin payload takes the form {"code": <server auth code>,
                            // "app_id": <serverAppId>}.
                            JSONObject data = new JSONObject();
                            try {
                                data.put("code", code);
                                data.put("app_id", serverAppId);
                            } catch (JSONException e) {
                                INTLLog.w("[ " + params.seq_id_ + " ] failed to serialize auth code to json: " + e.getMessage());
                                onFailedToLogin(params, 1000, "failed to serialize auth code to json", -1, e.getMessage());
                                return;
                            }

                            onLoginSuccessPluginCallback(params, data);
                        } else {
                            Exception exception = task.getException();
                            String reason = (exception == null)? "" : exception.getMessage();
                            INTLLog.i("[" + params.seq_id_ + "] failed to requestServerSideAccess : " + reason);
                            onFailedToLogin(params, 9999, "Failed to request server side access", -1, reason);
                        }
                    }
                });
    }

    /**
     * Checks run in order: activity liveness, the enable flag, the method-id allowlist, then Play
     * services availability. The first failing check reports a single failure, so a call sends at
     * most one callback and returns false.
     */
    private boolean canPerformPGSLogin(final INTLBaseParams params, final Activity activity) {
        boolean preCondRet = false;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            INTLLog.e("[" + params.seq_id_ + "] no activity for login");
            onFailedToLogin(params, 1000, "INTLSDK.getActivity() return null", -1, "");
        } else {
            // Reads the same config flag onPGSAuth uses to decide the method-id swap.
            boolean isPGSEnabled = INTLConfig.getConfig(GOOGLEPGS_ENABLE_PGS_KEY, false);
            if (!isPGSEnabled) {
                INTLLog.w("[" + params.seq_id_ + "] GooglePGS is disabled");
                onFailedToLogin(params, 1000, "GooglePGS is disabled", -1, "");
                return false;
            }
            int methodId = params.method_id_;
            INTLLog.i("[" + params.seq_id_ + "] isPGSEnabled=" + isPGSEnabled + ", methodId=" + methodId);
            // only these method ids may run a PGS login
            switch (methodId) {
                case 101:
                case 102:
                case 163:
                case 179:
                    preCondRet = true;
                    break;
                default:
                    String reason = "Not allowed methodId " + methodId + " in PGS sense";
                    INTLLog.w(reason);
                    onFailedToLogin(params, 11, reason, -1, "");
                    break;
            }
        }

        if (preCondRet) {
            // activity is non-null here, because preCondRet can only be true in the branch where
            // activity passed the null and lifecycle check.
            int ret = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext());
            if (ret != ConnectionResult.SUCCESS) {
                String googleApiAvailabilityError = GoogleApiAvailability.getInstance().getErrorString(ret);
                INTLLog.i( "[ " + params.seq_id_ + " ] GoogleApiAvailability : " + ret + ", error : " + googleApiAvailabilityError);
                // The raw availability code is passed as thirdCode and its error string as
                // thirdMsg, so callers can tell, for example, a missing Play services install from
                // an outdated one.
                onFailedToLogin(params, 9999, "GoogleApiAvailability Error", ret, googleApiAvailabilityError);
                preCondRet = false;
            } else {
                INTLLog.i("[" + params.seq_id_ + "] GoogleApiAvailability=" + ret + " (0=SUCCESS)");
            }
        }
        return preCondRet;
    }

    /**
     * Builds the failure from params.method_id_ as it stands at call time, so it reflects any
     * earlier 102-to-179 swap; retMsg replaces the default message only when non-empty.
     */
    private void onFailedToLogin(final INTLBaseParams params, final int retCode, final String retMsg, final int thirdCode, final String thirdMsg) {
        INTLLog.i("[" + params.seq_id_ + "] onFailedToLogin: retCode=" + retCode + ", retMsg=" + retMsg + ", thirdCode=" + thirdCode + ", thirdMsg=" + thirdMsg + ", methodId=" + params.method_id_);
        INTLAuthResult result = new INTLAuthResult(params.method_id_, retCode, thirdCode, thirdMsg);
        result.channel_ = GooglePGSAuth.GOOGLE_PGS_CHANNEL;
        result.channelid_ = GOOGLE_PGS_CHANNEL_ID;
        if (!retMsg.isEmpty()) {
            result.ret_msg_ = retMsg;
        }

        IT.onPluginRetCallback(101, result, params.seq_id_);
    }

    private void onLoginSuccessAuthResultCallback(final INTLBaseParams params, final String playerId) {
        INTLLog.i("[" + params.seq_id_ + "] onLoginSuccessAuthResultCallback: retCode=0, retMsg=" + IT.getRetMsg(0) + ", methodId=" + params.method_id_ + ", playerId=" + playerId);
        // The login result uses code 0 and carries the player id as {"player_id": ...} in
        // extra_json_.
        INTLAuthResult result = new INTLAuthResult(params.method_id_, 0);
        result.channel_ = GOOGLE_PGS_CHANNEL;
        result.channelid_ = GOOGLE_PGS_CHANNEL_ID;
        try {
            JSONObject data = new JSONObject();
            data.put("player_id", playerId);
            result.extra_json_ = data.toString();
        } catch (JSONException e) {
            INTLLog.w("[" + params.seq_id_ + "] failed to serialize playerId to json: " + e.getMessage());
        }

        // This uses the same callback id 101 as onFailedToLogin; the ret code in the result tells
        // success from failure.
        IT.onPluginRetCallback(101, result, params.seq_id_);
    }

    private void onLoginSuccessPluginCallback(final INTLBaseParams params, final JSONObject data) {
        // The server auth code goes out separately as a plugin result under callback id 106, with
        // the JSON payload in plugin_data_.
        INTLAuthPluginResult result = new INTLAuthPluginResult(params.method_id_);
        result.channel_ = GOOGLE_PGS_CHANNEL;
        result.channelid_ = GOOGLE_PGS_CHANNEL_ID;
        result.plugin_data_ = data.toString();
        result.ret_code_ = 0;
        result.ret_msg_ = IT.getRetMsg(0);
        IT.onPluginRetCallback(106, result, params.seq_id_);
    }

    /**
     * Reads params.extra_json_, not the extra_json argument login logs. It returns true only when
     * that text parses as a JSON object whose force_sign_in is 1; a null, empty or unparsable
     * value, a missing key, or any other number gives false.
     */
    private boolean isForceSignInPGS(final INTLBaseParams params) {
        boolean ret = false;
        if (params.extra_json_ == null || params.extra_json_.isEmpty()){
            return ret;
        }
        int forceSignIn = FORCE_SIGN_IN_DEFAULT;
        try {
            JSONObject extra_json = new JSONObject(params.extra_json_);
            forceSignIn = extra_json.optInt("force_sign_in", FORCE_SIGN_IN_DEFAULT);
        } catch (JSONException e) {
            INTLLog.w("[isForceSignInPGS] failed to parse extra_json: " + e.getMessage());
            return ret;
        }
        if (forceSignIn == FORCE_SIGN_IN_ENABLED) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns false when there is no activity or PackageManager; otherwise it returns whether the
     * device reports the HPE_EXPERIENCE system feature.
     */
    public boolean isGooglePC () {
        boolean isGooglePC = false;
        Activity activity = INTLSDK.getActivity();
        if (activity != null) {
            PackageManager pm = activity.getPackageManager();
            if (pm != null) {
                isGooglePC = pm.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
                INTLLog.i("isGooglePC: " + isGooglePC);
                return isGooglePC;
            } else {
                INTLLog.w("isGooglePC: packageManager is null.");
                return isGooglePC;
            }
        } else {
            INTLLog.w("isGooglePC: activity is null.");
            return isGooglePC;
        }
    }

    @Override
    public boolean isAutoRefreshTokenEnabled(String seq_id) {
        // Returns true for every seq_id.
        return true;
    }
}
