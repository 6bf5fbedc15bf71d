/*
 * Shares content to TikTok through the TikTok open SDK. It shares either a local video file or,
 * when the request's extra JSON turns the local flag off, authorizes with the TikTok app so a URL
 * can be shared afterwards. share stores the request's sequence and method ids and the chosen mode
 * in static fields. shareLocalVedio or shareCDNUrl then starts the SDK call, and the later
 * activity result must come back through handleShareResponse, which reads that same static mode to
 * pick the matching handler. Because all of this state is static, a new share call made before the
 * previous response arrives overwrites the ids, mode, URL and code verifier that the handler will
 * report.
 */
package com.fenvitix.friend;

import android.content.Intent;
import android.net.Uri;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.tiktok.open.sdk.auth.AuthApi;
import com.tiktok.open.sdk.auth.AuthRequest;
import com.tiktok.open.sdk.auth.AuthResponse;
import com.tiktok.open.sdk.auth.utils.PKCEUtils;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;
import com.tiktok.open.sdk.share.Format;
import com.tiktok.open.sdk.share.MediaType;
import com.tiktok.open.sdk.share.ShareApi;
import com.tiktok.open.sdk.share.ShareRequest;
import com.tiktok.open.sdk.share.ShareResponse;
import com.tiktok.open.sdk.share.model.MediaContent;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TikTokFriend implements FriendInterface {

    /**
     * Copied from the current request in share and put into every result, including those built
     * later in the response handlers, so they always belong to whichever share call ran last.
     */
    private static int methodID;
    private static String seqID;
    /**
     * PKCE verifier created in shareCDNUrl and sent with the authorization request;
     * handleCDNUrlShareResponse returns it next to the auth code so the two stay paired.
     */
    private static String codeVerifier;
    /**
     * Picks which share path runs and, through handleShareResponse, which response parser reads
     * the result; share sets it back to true at the start of every call.
     */
    private static boolean shareLocalVideoFlag = true; //local video flag
    /**
     * Set only when shareCDNUrl parses a non-empty extra JSON; otherwise it keeps the value from
     * an earlier call.
     */
    public static String shareUrl = "";
    /**
     * These three keys are looked up through INTLSDK.Config.getString, which is given an empty
     * string as the default when a key is absent.
     */
    public final String  TIKTOK_CLIENT_KEY = "TIKTOK_CLIENT_KEY";
    public final String  TIKTOK_REDIRECT_URI = "TIKTOK_REDIRECT_URI";
    public static final String TIKTOK_SCOPE = "TIKTOK_SCOPE"; //permisions for authorization

    public final String TIKTOK_FRIEND_REPORT_TYPE = "TikTokFriend";
    public static final String TIKTOK_PLUGIN = "INTLTikTok";
    public static final String TIKTOK_CHANNEL = "TikTok";
    /**
     * Written as channel_id into every result JSON built in this class that carries extra data.
     */
    public static final int TIKTOK_CHANNELID = 42;

    /**
     * Logs the start and calls IT.reportPlugin with the plugin name, the channel and fixed version
     * strings, and an empty tag.
     */
    public TikTokFriend() {
        INTLLog.i("TikTokFriend initialize start");
        IT.reportPlugin(TIKTOK_PLUGIN, "1.29.02.061", TIKTOK_CHANNEL, "2.0.3", "");
    }

    /**
     * Makes the same IT.reportPlugin call as the default constructor, but forwards the given tag
     * and writes no start log.
     */
    public TikTokFriend(String tag) {
        IT.reportPlugin(TIKTOK_PLUGIN, "1.29.02.061", TIKTOK_CHANNEL, "2.0.3", tag);
    }

    /**
     * Builds a fixed external-storage path from the current activity's package name; for example,
     * package p and relativePath a.mp4 give
     * /storage/emulated/0/Android/data/p/files/intl-test/a.mp4.
     */
    public String getImagePathByDefaultSetting(final String relativePath) {
        final String packageName = INTLSDK.getActivityCur().getPackageName();
        StringBuilder videoPath = new StringBuilder();
        videoPath.append("/storage/emulated/0/Android/data/").append(packageName).append("/files/intl-test/").append(relativePath);
        INTLLog.i("get image path " + videoPath.toString());
        return videoPath.toString();
    }

    @Override
    public void queryFriends(INTLBaseParams params, int methodId, int querytype, boolean isPlatform) {
        // not implemented
    }

    @Override
    public boolean isBackendSupported(INTLBaseParams params, int type) {
        return false;
    }

    /**
     * Returns without calling IT.onPluginRetCallback, so no result is passed on for this request.
     */
    @Override
    public void sendMessage(INTLBaseParams params, INTLFriendReqInfo value) {
        return;
    }

    @Override
    public boolean needChannelUid(INTLBaseParams params, INTLFriendReqInfo value) {
        return false;
    }

    @Override
    public void share(INTLBaseParams params, INTLFriendReqInfo value) {
        // Stored before any parsing, so the catch block below and every later callback carry this
        // request's ids.
        seqID = params.seq_id_;
        methodID = params.method_id_;
        try {
            JSONObject jsonObject = null;
            // Without extra_json_ or its key, the local video is shared.
            shareLocalVideoFlag = true;
            // extra_json_ must be non-null: null or invalid JSON throws here and is reported by
            // the catch below. For example, {"shareLocalVideoFlag":false} selects shareCDNUrl,
            // while {} or an empty string keeps the local video path.
            if (!(value.extra_json_.isEmpty())) {
                jsonObject = new JSONObject(value.extra_json_);
                shareLocalVideoFlag = jsonObject.has("shareLocalVideoFlag") ?
                        jsonObject.getBoolean("shareLocalVideoFlag") : true;
            }

            if(shareLocalVideoFlag) {
                shareLocalVedio(params, value);
            } else {
                shareCDNUrl(params, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
            INTLLog.e("TikTokFriend share occ exception:" + e.getMessage());
            // Any exception that escapes parsing or the chosen path is reported with the method
            // id, codes 11 and 3, and the exception message.
            INTLResult error = new INTLResult(methodID, 11, 3, e.getMessage());
            IT.onPluginRetCallback(201, error, seqID);
        }
    }

    public void shareCDNUrl(INTLBaseParams params, INTLFriendReqInfo value) {

        try {
            JSONObject jsonObject = null;
            boolean islogin = true;
            // extra_json_ is parsed a second time here, for the login and URL keys; when
            // needLoginTikTok is absent, authorization is required.
            if (!(value.extra_json_.isEmpty())) {
                jsonObject = new JSONObject(value.extra_json_);
                islogin = jsonObject.has("needLoginTikTok") ? jsonObject.getBoolean("needLoginTikTok") : true;
                shareUrl = jsonObject.has("shareUrl") ? jsonObject.getString("shareUrl") : "";
            }

            // With needLoginTikTok false, the result is reported at once with an empty auth code
            // and verifier, tiktiok_login_for_share true and the parsed share_url; no app check or
            // authorization happens.
            if (!(islogin)) {
                INTLResult TikTokAuth= new INTLResult();
                TikTokAuth.method_id_ = methodID;
                TikTokAuth.ret_code_ = 0;
                TikTokAuth.third_code_ = 0;
                JSONObject json = new JSONObject();
                json.put("tiktiok_auth_code", "");
                json.put("code_verifier", "");
                json.put("tiktiok_login_for_share", true);
                json.put("share_url", shareUrl);
                json.put("channel_id", TIKTOK_CHANNELID);
                TikTokAuth.extra_json_ = json.toString();
                IT.onPluginRetCallback(201, TikTokAuth, seqID);
                return;
            }

            // Authorization goes only through the installed TikTok app, so without the app the
            // call fails at once with codes 15 and 3.
            if (TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(INTLSDK.getActivityCur())) {
                String clientKey = INTLSDK.Config.getString(TIKTOK_CLIENT_KEY, "");
                String redirectUri = INTLSDK.Config.getString(TIKTOK_REDIRECT_URI, "");
                String permission = INTLSDK.Config.getString(TIKTOK_SCOPE, "");

                // A new verifier is made for each call and kept in the static field, because the
                // auth code arrives later in a separate intent and must be returned together with
                // this same verifier.
                codeVerifier = PKCEUtils.INSTANCE.generateCodeVerifier();

                INTLLog.i("Tiktok Auth: clientKey " + clientKey + " redirectUri :" + redirectUri + " permission: " +permission);

                AuthApi api = new AuthApi(INTLSDK.getActivityCur());
                AuthRequest authRequest = new AuthRequest(
                        clientKey,
                        permission,
                        redirectUri,
                        codeVerifier,
                        null,
                        null
                );
                // Returns before the user decides; the outcome arrives as an intent that
                // handleShareResponse sends to handleCDNUrlShareResponse, as long as
                // shareLocalVideoFlag is still false.
                api.authorize(authRequest, AuthApi.AuthMethod.TikTokApp);

                IT.reportLog("TikTokFriend", params.seq_id_);
            } else {
                INTLLog.e("Tiktok app is not install ");
                INTLResult error = new INTLResult(methodID, 15, 3," Tiktok app is not install");
                IT.onPluginRetCallback(201, error, seqID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            INTLLog.e("TikTokFriend shareCDNUrl occ exception:" + e.getMessage());
            INTLResult error = new INTLResult(methodID, 11, 3, e.getMessage());
            IT.onPluginRetCallback(201, error, seqID);
        }
    }

    /**
     * Turns the SDK share response into a result: error code 0 gives ret 0 with the message
     * Success, and any other code gives ret 9999 with the SDK's code and message as third_code_
     * and ret_msg_. Both outcomes carry channel_id and tiktiok_login_for_share false.
     */
    public void handleLocalVideoShareResponse(Intent data) {
        ShareApi shareApi = new ShareApi(INTLSDK.getActivityCur());
        ShareResponse shareResponse = shareApi.getShareResponseFromIntent(data);

        if (shareResponse.getErrorCode() == 0) {
            INTLLog.i("[" + seqID + "] tiktok share methodID : " + methodID + " , onSuccess called, result :  " + shareResponse.getErrorMsg());
            INTLResult shareResult = new INTLResult();
            shareResult.method_id_ = methodID;
            shareResult.ret_code_ = 0;
            shareResult.third_code_ = 0;
            shareResult.ret_msg_ = "Success";
            JSONObject json = new JSONObject();
            try {
                json.put("channel_id", TIKTOK_CHANNELID);
                json.put("tiktiok_login_for_share", false);
                shareResult.extra_json_ = json.toString();
            } catch (JSONException e) {
                INTLLog.w("[ " + seqID + " ] login json op error: " + e.getMessage());
            }
            IT.onPluginRetCallback(201, shareResult, seqID);
        } else {
            INTLLog.i("[" + seqID + "] tiktok share methodID : " + methodID + " , onError called,  ");
            INTLResult shareResult = new INTLResult();
            shareResult.method_id_ = methodID;
            shareResult.ret_code_ = 9999;
            shareResult.third_code_ = shareResponse.getErrorCode();
            shareResult.ret_msg_ = shareResponse.getErrorMsg();
            JSONObject json = new JSONObject();
            try {
                json.put("channel_id", TIKTOK_CHANNELID);
                json.put("tiktiok_login_for_share", false);
                shareResult.extra_json_ = json.toString();
            } catch (JSONException e) {
                INTLLog.w("[ " + seqID + " ] login json op error: " + e.getMessage());
            }
            IT.onPluginRetCallback(201, shareResult, seqID);
        }
    }

    /**
     * Parses the authorization response against the configured redirect URI, with three outcomes.
     * Success returns the auth code, the stored verifier and shareUrl with login-for-share true.
     * An SDK error returns ret 9999 with its code and no extra JSON. A null response returns -1
     * and -1 with an empty code and verifier and login-for-share false.
     */
    public void handleCDNUrlShareResponse(Intent data){

        AuthApi authApi = new AuthApi(INTLSDK.getActivityCur());
        AuthResponse response = authApi.getAuthResponseFromIntent(data, INTLSDK.Config.getString(TIKTOK_REDIRECT_URI, ""));
        if (response != null) {
            if (response.getErrorCode() == 0) {
                INTLLog.i("[" + seqID + "] tiktok login and share methodID : " + methodID + " , onSuccess called, result :  " + response.getErrorMsg());

                INTLResult TikTokAuth= new INTLResult();
                TikTokAuth.method_id_ = methodID;
                TikTokAuth.ret_code_ = 0;
                TikTokAuth.third_code_ = 0;
                JSONObject json = new JSONObject();
                try {
                    json.put("tiktiok_auth_code", response.getAuthCode());
                    json.put("tiktiok_login_for_share", true);
                    json.put("share_url", shareUrl);
                    json.put("channel_id", TIKTOK_CHANNELID);
                    // This must be the verifier sent in shareCDNUrl's request; a share call made
                    // between authorize and this response would already have replaced it.
                    json.put("code_verifier", codeVerifier);
                    TikTokAuth.extra_json_ = json.toString();
                } catch (JSONException e) {
                    INTLLog.w("[ " + seqID + " ] login json op error: " + e.getMessage());
                }
                IT.onPluginRetCallback(201, TikTokAuth, seqID);
            } else {
                INTLLog.i("[" + seqID + "] tiktok share methodID : " + methodID + " , onError called, result :  " + response.getErrorMsg());
                INTLResult shareResult = new INTLResult();
                shareResult.method_id_ = methodID;
                shareResult.ret_code_ = 9999;
                shareResult.third_code_ = response.getErrorCode();
                IT.onPluginRetCallback(201, shareResult, seqID);
            }
        } else {
            INTLLog.i("[" + seqID + "] tiktok login and share methodID : " + methodID + " , onError called,  ");
            INTLResult shareResult = new INTLResult();
            shareResult.method_id_ = methodID;
            shareResult.ret_code_ = -1;
            shareResult.third_code_ = -1;

            JSONObject json = new JSONObject();
            try {
                json.put("tiktiok_auth_code", "");
                json.put("tiktiok_login_for_share", false);
                json.put("share_url", shareUrl);
                json.put("channel_id", TIKTOK_CHANNELID);
                json.put("code_verifier", "");
                shareResult.extra_json_ = json.toString();
            } catch (JSONException e) {
                INTLLog.w("[ " + seqID +" ] login json op error: " + e.getMessage());
            }
            IT.onPluginRetCallback(201, shareResult, seqID);
        }

        // Logged after the callback, and only for a non-null response, since calling the getters
        // on null would throw.
        if (response != null) {
            INTLLog.d("Tiktok Auth: AuthError :"+response.getAuthError()
                    +" ErrorMsg:"+response.getErrorMsg() +"ErrorCode:  "+response.getErrorCode());
        }
    }

    /**
     * Entry point for the activity result of either share path; the flag set by the latest share
     * call, not anything in the intent, decides which parser runs.
     */
    public void handleShareResponse(Intent data) {
        // The extras are read only for a debug log of the SDK error fields; getInt yields 0 for a
        // missing key.
        if(data != null && null != data.getExtras()) {
            INTLLog.d("handleShareResponse      Tiktok: error_code "+data.getExtras().getInt("_aweme_open_sdk_params_error_code")
                    +" sub_error_code :" + data.getExtras().getInt("_aweme_open_sdk_params_sub_error_code")
                    + " error_msg:"+ data.getExtras().getString("_aweme_open_sdk_params_error_msg") + " ");
        }

        if(shareLocalVideoFlag) {
            handleLocalVideoShareResponse(data);
        } else {
            handleCDNUrlShareResponse(data);
        }
    }

    /**
     * Requires the TikTok app and an existing regular file at media_path_; a missing file is
     * reported with codes 11 and 3, and a missing app with codes 15 and 3.
     */
    public void shareLocalVedio(INTLBaseParams params, INTLFriendReqInfo value) {
        if (TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(INTLSDK.getActivityCur())) {
            String clientKey = INTLSDK.Config.getString(TIKTOK_CLIENT_KEY, "");

            try {
                String videoPath = value.media_path_;
                File videoFile = new File(videoPath);

                INTLLog.d("tiktok share videoPath :" + videoPath);

                if(videoFile.isFile() && videoFile.exists()) {
                    // The file is exposed as a content URI from TikTokFileProvider rather than as
                    // a path, so another app can open it only through the grants below.
                    Uri shareVideoUri = TikTokFileProvider.getUriFromFile(INTLSDK.getActivityCur(), videoFile);
                    INTLLog.i("Tiktok app shareVideoUri: " + shareVideoUri.toString());

                    // Read and write access is granted separately to each of two app packages, so
                    // either one can open the URI when it receives the share.
                    INTLSDK.getActivityCur().grantUriPermission("com.zhiliaoapp.musically", shareVideoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    INTLSDK.getActivityCur().grantUriPermission("com.zhiliaoapp.musically", shareVideoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    INTLSDK.getActivityCur().grantUriPermission("com.ss.android.ugc.trill", shareVideoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    INTLSDK.getActivityCur().grantUriPermission("com.ss.android.ugc.trill", shareVideoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    ArrayList<String> localIdentifiers = new ArrayList<>();
                    localIdentifiers.add(shareVideoUri.toString());

                    MediaContent mediaContent = new MediaContent(MediaType.VIDEO, localIdentifiers);
                    String appName = IT.getAppName(INTLSDK.getActivityCur());
                    // Names ResultHandleActivity as the activity that the SDK's share result is
                    // delivered to.
                    String entryActivityClassName = ResultHandleActivity.class.getName();

                    startShare(clientKey, mediaContent, Format.DEFAULT,
                            appName, entryActivityClassName);
                } else {
                    INTLLog.e("tiktok share video is null: ");
                    INTLResult error = new INTLResult(methodID, 11, 3," Tiktok share video is null");
                    IT.onPluginRetCallback(201, error, seqID);
                }
            } catch (Exception e) {
                e.printStackTrace();
                INTLLog.e("TikTokFriend shareLocalVedio occ exception:" + e.getMessage());
                INTLResult error = new INTLResult(methodID, 11, 3, e.getMessage());
                IT.onPluginRetCallback(201, error, seqID);
            }
        } else {
            INTLLog.e("Tiktok app is not install ");
            INTLResult error = new INTLResult(methodID, 15, 3," Tiktok app is not install");
            IT.onPluginRetCallback(201, error, seqID);
        }
    }

    /**
     * Builds the request with Format.DEFAULT whatever format is passed and shares through the
     * current activity; the result arrives later as an intent, not as a return value.
     */
    public void startShare(
            String clientKey,
            MediaContent content,
            Format format,
            String appName,
            String entryActivityClassName
    ) {
        INTLLog.i("Tiktok app startShare: " + clientKey + "," + entryActivityClassName + "," + appName);

        ShareRequest request = new ShareRequest(clientKey, content, Format.DEFAULT,
                appName, entryActivityClassName);
        ShareApi api = new ShareApi(INTLSDK.getActivityCur());
        api.share(request);
    }
}
