/*
 * Bridges plugin requests to Google Play Games Services: one-time SDK setup, reading the signed-in
 * player's id, unlocking or incrementing achievements, and opening the achievements screen. Each
 * of the five public String methods picks an activity the same way: it takes
 * INTLSDK.getActivityCur() and swaps in INTLSDK.getActivity() when that one is finishing or
 * destroyed. The four methods other than initializePlayGamesServices then ask the sign-in client
 * whether the user is authenticated, and act only inside that asynchronous listener. Those four
 * report every outcome through IT.onPluginRetCallback, keyed by the caller's seqID. All five
 * return null at once, so callers must wait for the callback rather than use the return value.
 */
package com.fenvitix.extend;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.pgs.GooglePGSController;
import com.fenvitix.tools.IT;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state besides the logged tag, so any number of instances behave alike; all
 * Play Games state lives in the PlayGames clients and in GooglePGSController.
 */
public class GooglePGSExtend {

    // Request code used when launching the achievements UI
    private static final int REQUEST_CODE_SHOW_ACHIEVEMENTS_UI = 9001;

    /**
     * Only writes a log line tagged with the caller's label; no client is created here.
     */
    public GooglePGSExtend(final String tag) {
        INTLLog.i("[ " + tag + "] GooglePGS Extend initialize");
    }

    /**
     * Sends no plugin callback on any path; a missing activity is only logged, so callers cannot
     * learn whether setup ran.
     */
    public String initializePlayGamesServices(String param, final String seqID) {
        Activity activityCur = INTLSDK.getActivityCur();
        // The swap happens only when the current activity is non-null and stale; a null current
        // activity is left null and falls to the error branch below. The fallback activity is not
        // itself checked for staleness.
        if (activityCur != null && (activityCur.isFinishing() || activityCur.isDestroyed())) {
            INTLLog.w("[" + seqID + "] activity is stale, falling back to cached main activity");
            activityCur = INTLSDK.getActivity();
        }
        if (activityCur != null) {
            // initAndNudge checks staleness again. It calls PlayGamesSdk.initialize on the
            // application only once per process, guarded by an AtomicBoolean. It starts at most
            // one nudge sequence on the main looper: an immediate attempt, then up to three
            // retries 500 ms apart. If every attempt fails, the flag is cleared so a later call
            // here tries again.
            GooglePGSController.initAndNudge(activityCur);
        } else {
            INTLLog.e("[" + seqID + "] no activity for initializePlayGamesServices");
        }

        // Setup continues on the main looper after this returns, so the return value carries
        // nothing.
        return null;
    }

    /**
     * Fetches the current Google Play Games player id if the user is authenticated.
     * The outcome is delivered through the plugin callback.
     * 
     * @return always null
     */
    public String getGooglePGSUid(String param, final String seqID) {
        // Resolve activity: INTLSDK cache first, fall back to main activity cache
        Activity activityCur = INTLSDK.getActivityCur();
        // A finishing or destroyed activity must not be handed to the Play Games clients, so the
        // cached main activity is used instead.
        if (activityCur != null && (activityCur.isFinishing() || activityCur.isDestroyed())) {
            INTLLog.w("[" + seqID + "] activity is stale, falling back to cached main activity");
            activityCur = INTLSDK.getActivity();
        }
        // This failure callback fires synchronously, before the method returns, while every other
        // outcome arrives later from a task listener.
        if (activityCur == null) {
            INTLLog.e("[" + seqID + "] no activity for getGooglePGSUid");
            // Every result in this class uses 1301 both as its first constructor argument and as
            // the callback code. Success paths pass 0 as the second argument and failures pass -1.
            INTLExtendResult result = new INTLExtendResult(1301, -1, "GooglePGS", "getGooglePGSUid");
            result.ret_msg_ = "no activity for getGooglePGSUid";
            IT.onPluginRetCallback(1301, result, seqID);
            return null;
        }

        // The listener is an anonymous class and can capture only effectively final locals, hence
        // this copy.
        final Activity finalActivity = activityCur;
        // The Tasks API runs listeners added without an executor on the main thread, so the nested
        // calls and callbacks below run there.
        PlayGames.getGamesSignInClient(finalActivity).isAuthenticated()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        // A failed task and a successful task that reports "not authenticated"
                        // both take the else branch at 124 with the same message, so callers
                        // cannot tell them apart.
                        if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                            // The activity is resolved again rather than reusing finalActivity,
                            // because the user may have switched or closed screens while the
                            // authentication check was pending.
                            Activity innerActivity = INTLSDK.getActivityCur();
                            if (innerActivity != null && (innerActivity.isFinishing() || innerActivity.isDestroyed())) {
                                INTLLog.w("[" + seqID + "] inner activityCur is stale, falling back to cached main activity");
                                innerActivity = INTLSDK.getActivity();
                            }
                            if (innerActivity != null) {
                                // A second asynchronous hop; exactly one callback is still sent,
                                // from whichever branch this inner listener takes.
                                PlayGames.getPlayersClient(innerActivity).getCurrentPlayer()
                                        .addOnCompleteListener(new OnCompleteListener<Player>() {
                                            @Override
                                            public void onComplete(Task<Player> task) {
                                                if (task.isSuccessful()) {
                                                    // Read only on success, because getResult() on a
                                                    // failed task throws rather than returning null.
                                                    String currentPlayerId = task.getResult().getPlayerId();
                                                    INTLLog.i("[" + seqID + "] playerId = " + currentPlayerId);

                                                    // Built before the JSON so that the error path below
                                                    // can return without sending this success result.
                                                    INTLExtendResult result = new INTLExtendResult(
                                                            1301, 0,
                                                            "GooglePGS", "getGooglePGSUid");

                                                    JSONObject jsonObject = new JSONObject();
                                                    try {
                                                        // The checked JSONException forces this try, and its
                                                        // branch sends a -1 result instead of the success
                                                        // result.
                                                        jsonObject.put("playerId", currentPlayerId);
                                                    } catch (JSONException e) {
                                                        INTLLog.w("[ " + seqID + " ] failed to serialize playerId to json: " + e.getMessage());
                                                        INTLExtendResult errResult = new INTLExtendResult(
                                                                1301, -1,
                                                                "GooglePGS", "getGooglePGSUid");
                                                        errResult.ret_msg_ = "failed to serialize player id";
                                                        IT.onPluginRetCallback(1301, errResult, seqID);
                                                        return;
                                                    }
                                                    // For example, a player id of abc123 yields
                                                    // extra_json_ {"playerId":"abc123"}, which callers
                                                    // must parse to get the id.
                                                    result.extra_json_ = jsonObject.toString();

                                                    IT.onPluginRetCallback(1301, result, seqID);
                                                } else {
                                                    INTLLog.w("[" + seqID + "] failed to get player id");
                                                    INTLExtendResult result = new INTLExtendResult(
                                                            1301, -1,
                                                            "GooglePGS", "getGooglePGSUid");
                                                    result.ret_msg_ = "failed to get player id";
                                                    IT.onPluginRetCallback(1301, result, seqID);
                                                }
                                            }
                                        });
                            } else {
                                INTLLog.w("[" + seqID + "] activityCur is null");
                                INTLExtendResult result = new INTLExtendResult(
                                        1301, -1,
                                        "GooglePGS", "getGooglePGSUid");
                                result.ret_msg_ = "no activity for getGooglePGSUid";
                                IT.onPluginRetCallback(1301, result, seqID);
                            }
                        } else {
                            // Reached when the user is not signed in; no sign-in flow is started
                            // here.
                            INTLExtendResult result = new INTLExtendResult(
                                    1301, -1,
                                    "GooglePGS", "getGooglePGSUid");
                            result.ret_msg_ = "PGS is not authenticated";
                            IT.onPluginRetCallback(1301, result, seqID);
                        }
                    }
                });

        return null;
    }

    /**
     * paramsJson must be a JSON object with a string field achievementId, e.g.
     * {"achievementId":"ach_1"}.
     */
    public String unlockAchievement(String paramsJson, final String seqID) {
        // Resolve activity: INTLSDK cache first, fall back to main activity cache
        Activity activityCur = INTLSDK.getActivityCur();
        if (activityCur != null && (activityCur.isFinishing() || activityCur.isDestroyed())) {
            INTLLog.w("[" + seqID + "] activity is stale, falling back to cached main activity");
            activityCur = INTLSDK.getActivity();
        }
        // As in getGooglePGSUid, this -1 result is delivered before the method returns.
        if (activityCur == null) {
            INTLLog.e("[" + seqID + "] no activity for unlockAchievement");
            INTLExtendResult result = new INTLExtendResult(
                    1301, -1,
                    "GooglePGS", "unlockAchievement");
            result.ret_msg_ = "no activity for unlockAchievement";
            IT.onPluginRetCallback(1301, result, seqID);
            return null;
        }

        final Activity finalActivity = activityCur;
        PlayGames.getGamesSignInClient(finalActivity).isAuthenticated()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        // Parameters are parsed only after authentication succeeds. Malformed JSON
                        // sent while signed out therefore yields "PGS is not authenticated", not
                        // the parameter error.
                        if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                            try {
                                // Invalid JSON or a missing achievementId throws JSONException,
                                // which leads to the code 11 result below.
                                JSONObject jsonObject = new JSONObject(paramsJson);
                                String achievementId = jsonObject.getString("achievementId");
                                
                                // Unlike getGooglePGSUid, this uses the activity captured before
                                // the authentication wait.
                                PlayGames.getAchievementsClient(finalActivity).unlock(achievementId);
                                // Success is reported as soon as unlock is called; the unlock's
                                // own outcome is not awaited, so code 0 means the request was
                                // issued.
                                IT.onPluginRetCallback(1301,
                                        new INTLExtendResult(1301, 0, 
                                        "GooglePGS", "unlockAchievement"), seqID);
                            } catch (JSONException e) {
                                INTLLog.e("[" + seqID + "] invalid params for unlockAchievement: " + e.getMessage());
                                // Code 11 is used only for unparsable parameters, separating
                                // caller input errors from the -1 Play Games failures.
                                INTLExtendResult result = new INTLExtendResult(
                                        1301, 11,
                                        "GooglePGS", "unlockAchievement");
                                result.ret_msg_ = "invalid achievement parameters";
                                IT.onPluginRetCallback(1301, result, seqID);
                                return;
                            }
                        } else {
                            INTLLog.e("[" + seqID + "] PGS is not authenticated for unlockAchievement");
                            INTLExtendResult result = new INTLExtendResult(
                                    1301, -1,
                                    "GooglePGS", "unlockAchievement");
                            result.ret_msg_ = "PGS is not authenticated";
                            IT.onPluginRetCallback(1301, result, seqID);
                        }
                    }
                });
        return null;
    }

    /**
     * paramsJson must hold achievementId and numSteps, e.g. {"achievementId":"ach_2","numSteps":3}
     * adds three steps.
     */
    public String incrementAchievement(String paramsJson, final String seqID) {
        // Resolve activity: INTLSDK cache first, fall back to main activity cache
        Activity activityCur = INTLSDK.getActivityCur();
        if (activityCur != null && (activityCur.isFinishing() || activityCur.isDestroyed())) {
            INTLLog.w("[" + seqID + "] activity is stale, falling back to cached main activity");
            activityCur = INTLSDK.getActivity();
        }
        if (activityCur == null) {
            INTLLog.e("[" + seqID + "] no activity for incrementAchievement");
            INTLExtendResult result = new INTLExtendResult(
                    1301, -1,
                    "GooglePGS", "incrementAchievement");
            result.ret_msg_ = "no activity for incrementAchievement";
            IT.onPluginRetCallback(1301, result, seqID);
            return null;
        }

        final Activity finalActivity = activityCur;
        // The same authentication gate as unlockAchievement: parsing, the increment and the
        // callback all wait for it.
        PlayGames.getGamesSignInClient(finalActivity).isAuthenticated()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                            try {
                                JSONObject jsonObject = new JSONObject(paramsJson);
                                String achievementId = jsonObject.getString("achievementId");
                                // A missing numSteps, or a value getInt cannot turn into an int,
                                // throws JSONException; the increment is then skipped and code 11
                                // is returned.
                                int numSteps = jsonObject.getInt("numSteps");
                                
                                // The increment call is issued without waiting for its task, so
                                // progress is not confirmed before the success callback.
                                PlayGames.getAchievementsClient(finalActivity).increment(achievementId, numSteps);
                                // Code 0 here means the increment was requested, not that Play
                                // Games stored the new step count.
                                IT.onPluginRetCallback(1301,
                                        new INTLExtendResult(1301, 0, 
                                        "GooglePGS", "incrementAchievement"), seqID);
                            } catch (JSONException e) {
                                INTLLog.e("[" + seqID + "] invalid params for incrementAchievement: " + e.getMessage());
                                INTLExtendResult result = new INTLExtendResult(
                                        1301, 11,
                                        "GooglePGS", "incrementAchievement");
                                result.ret_msg_ = "invalid achievement parameters";
                                IT.onPluginRetCallback(1301, result, seqID);
                                return;
                            }
                        } else {
                            INTLLog.e("[" + seqID + "] PGS is not authenticated for incrementAchievement");
                            INTLExtendResult result = new INTLExtendResult(
                                    1301, -1,
                                    "GooglePGS", "incrementAchievement");
                            result.ret_msg_ = "PGS is not authenticated";
                            IT.onPluginRetCallback(1301, result, seqID);
                        }
                    }
                });
        return null;
    }

    /**
     * The achievements screen is opened on the same activity that passed the authentication check.
     */
    public String showAchievementsUI(String paramsJson, final String seqID) {
        // Resolve activity: INTLSDK cache first, fall back to main activity cache
        Activity activityCur = INTLSDK.getActivityCur();
        if (activityCur != null && (activityCur.isFinishing() || activityCur.isDestroyed())) {
            INTLLog.w("[" + seqID + "] activity is stale, falling back to cached main activity");
            activityCur = INTLSDK.getActivity();
        }
        // As in the other methods, a null activity ends with a synchronous -1 callback.
        if (activityCur == null) {
            INTLLog.e("[" + seqID + "] no activity for showAchievementsUI");
            INTLExtendResult result = new INTLExtendResult(
                    1301, -1,
                    "GooglePGS", "showAchievementsUI");
            result.ret_msg_ = "no activity for showAchievementsUI";
            IT.onPluginRetCallback(1301, result, seqID);
            return null;
        }

        final Activity finalActivity = activityCur;
        PlayGames.getGamesSignInClient(finalActivity).isAuthenticated()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                            // Fetching the intent is asynchronous, so the screen opens only after
                            // both the authentication task and this task succeed.
                            PlayGames.getAchievementsClient(finalActivity).getAchievementsIntent()
                                    .addOnCompleteListener(new OnCompleteListener<Intent>() {
                                        @Override
                                        public void onComplete(Task<Intent> task) {
                                            if (task.isSuccessful()) {
                                                Intent intent = task.getResult();
                                                // When the achievements screen closes, its result
                                                // goes to finalActivity's onActivityResult with
                                                // request code 9001, not to this class.
                                                finalActivity.startActivityForResult(intent, REQUEST_CODE_SHOW_ACHIEVEMENTS_UI);
                                                INTLLog.i("[" + seqID + "] achievements UI shown successfully");
                                                // Success is reported once the launch is requested;
                                                // closing the achievements screen later sends no
                                                // further callback.
                                                IT.onPluginRetCallback(1301,
                                                        new INTLExtendResult(1301, 0, 
                                                        "GooglePGS", "showAchievementsUI"), seqID);
                                            } else {
                                                // The exception appears only in the log; callers
                                                // receive only the fixed message set below.
                                                INTLLog.e("[" + seqID + "] failed to show achievements UI, error: " + task.getException());
                                                INTLExtendResult result = new INTLExtendResult(
                                                        1301, -1,
                                                        "GooglePGS", "showAchievementsUI");
                                                result.ret_msg_ = "failed to show achievements UI";
                                                IT.onPluginRetCallback(1301, result, seqID);
                                            }
                                        }
                                    });
                        } else {
                            // In every method here, a failed authentication check and a signed-out
                            // user produce the same -1 result.
                            INTLLog.e("[" + seqID + "] PGS is not authenticated for showAchievementsUI");
                            INTLExtendResult result = new INTLExtendResult(
                                    1301, -1,
                                    "GooglePGS", "showAchievementsUI");
                            result.ret_msg_ = "PGS is not authenticated";
                            IT.onPluginRetCallback(1301, result, seqID);
                        }
                    }
                });
        // Each outcome above is delivered exactly once through IT.onPluginRetCallback; this null
        // carries no status.
        return null;
    }

}
