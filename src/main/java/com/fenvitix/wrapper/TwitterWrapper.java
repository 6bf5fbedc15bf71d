/*
 * Drives a web-page login for Twitter and keeps the resulting OAuth session in static fields.
 * login stores the caller's callback and starts TwitterWebActivity with the page URL under request
 * code 1. The outcome reaches that callback through handleWebLoginResult, which parses a JSON
 * result and fills the session, or through onActivityResult, which the static block routes here
 * from the SDK's activity events. isChannelLogin and getSession read the session, and logout
 * clears it together with the login cookies. All state is class-wide, so only one login is tracked
 * at a time and each login replaces the earlier callback.
 */
package com.fenvitix.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;

import java.util.HashSet;

import org.json.JSONObject;

public class TwitterWrapper {
    private static final String LOG_TAG = "TwitterWrapper";
    /**
     * Set by login and read by both result paths; it stays set after a result, so later results go
     * to the same callback until another login replaces it.
     */
    private static TwitterWrapperCallback mWebCallback;

    // Cookie configuration
    private static final String TWITTER_COOKIE_URL = "https://.twitter.com";
    /**
     * Written with nothing after the equals sign, this overwrites the auth_token cookie with an
     * empty value.
     */
    private static final String TWITTER_COOKIE_NAME = "auth_token=";
    public static final int WEBVIEW_LOGIN_ERROR_CODE = -2;

    // Host Related
    private static final String TWITTER_API_URL = "https://api.twitter.com";

    static {
        // the web login page's result comes back through the SDK, which receives the activity's
        // results
        INTLSDK.registerActivityEventHandler((requestCode, resultCode, data) -> {
            // Only results carrying the request code that login uses are handled; results of other
            // requests are ignored here.
            if (requestCode == getRequestCode()) {
                onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * @param activity starts an activity for login
     * @param url web login page to open
     * @param callback to notify once <code>login()</code> is triggered
     */
    public static void login(Activity activity, String url, TwitterWrapperCallback callback) {

        if(activity == null || callback == null){
            INTLLog.i("activity or callback is null");
            return;
        }

        if(url.isEmpty()){
            INTLLog.i("web login url is null");
            return;
        }
        mWebCallback = callback;
        Intent intent = new Intent(activity, TwitterWebActivity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, getRequestCode());
    }

    /**
     * Only logs; it neither clears the session nor notifies the callback.
     */
    public static void cancelAuthorize(){
        INTLLog.i("twitter webview login mode user cancel login");
    }

    public static void logout(Context activity) {
        logoutWebView(activity, true);
    }

    public static void logoutWebView(Context activity, boolean bClearAll){
        if(activity == null)
            return;

        // The session is cleared first, then the auth_token cookie is blanked and persisted; with
        // bClearAll every cookie the manager holds for the API host is also expired.
        TwitterWebSession.clearSession();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(TWITTER_COOKIE_URL, TWITTER_COOKIE_NAME);
        // Lollipop and later write cookies to storage with flush; older versions use
        // CookieSyncManager's sync instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(activity);
            cookieSyncMngr.getInstance().sync();
        }

        if (bClearAll) {
            deleteCookiesForDomain(activity, TWITTER_API_URL);
        }
    }

    /**
     * Expires each cookie returned for the domain by writing its name back with an empty value and
     * an expiry in the past, for every variant from getDomainSet, then persists the change and
     * logs what remains.
     */
    private static void deleteCookiesForDomain(Context context, String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager == null) return;
        // Before Honeycomb a leading dot is dropped before lookup; the API URL passed by
        // logoutWebView has none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (domain.startsWith(".")) domain = domain.substring(1);
        }
        String cookieGlob = cookieManager.getCookie(domain);
        Log.d(LOG_TAG,"cookieGlob："+cookieGlob);
        if (cookieGlob != null) {
            String[] cookieArr = cookieGlob.split(";");
            for (String singleCookieStr : cookieArr) {
                String[] parts = singleCookieStr.split("=");
                for (String subDomain : getDomainSet(domain)) {
                    String deleteCookieStr = parts[0] + "=; Expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                    cookieManager.setCookie(subDomain, deleteCookieStr);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            } else {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.getInstance().sync();
            }
            Log.d(LOG_TAG,"delete domain cookie："+cookieManager.getCookie(domain));
        }
    }

    private static HashSet<String> getDomainSet(String urlStr) {
        HashSet<String> domainSet = new HashSet<>();
        String host = Uri.parse(urlStr).getHost();
        domainSet.add(host);
        domainSet.add("." + host);
        // Equal first and last dot positions mean one dot or none; for "twitter.com" the suffix
        // would be just ".com", so it is not added.
        if (host.indexOf(".") != host.lastIndexOf(".")) {
            domainSet.add(host.substring(host.indexOf('.')));
        }
        return domainSet;
    }

    /**
     *
     * @return true when token, secret and user id are set.
     */
    public static boolean isChannelLogin(){
        return TwitterWebSession.isValid();
    }

    /**
     * Returns a new snapshot of the static fields, or null unless token, secret and user id are
     * all non-empty.
     */
    public static TwitterWrapperSession getSession(){
        if(TwitterWebSession.isValid()){
            return TwitterWebSession.getSession();
        }else {
            return null;
        }
    }

    /**
     * @param data when it carries no "msg" extra nothing is reported
     */

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a "msg" extra triggers a report, passing the activity's resultCode. mWebCallback is
        // set only by login; without it nothing is reported.
        if (mWebCallback != null && data != null && data.getStringExtra("msg") != null) {
            mWebCallback.onFailure(resultCode, data.getStringExtra("msg"));
        }
    }

    /**
     * Expects JSON such as {"code":0,"msg":{"oauth_token":...}}; code 0 stores the session and
     * reports success, any other code reports failure with that code and msg as text, and a parse
     * error, such as a missing code, reports -3.
     */
    public static void handleWebLoginResult(String extraInfo){
        if(mWebCallback == null || extraInfo == null || extraInfo.isEmpty()){
            Log.e(LOG_TAG,"web login result or callback is null");
            return;
        }
        try {
            JSONObject resJson = new JSONObject(extraInfo);
            int result = resJson.getInt("code");
            String oAuth_token;
            String oAuth_token_secret;
            String user_id;
            String screen_name;
            if (result == 0) {
                JSONObject msgJson = resJson.getJSONObject("msg");
                // Absent fields become empty strings; onSuccess is still called then, while
                // isValid would report false if token, secret or user id is empty.
                oAuth_token = msgJson.has("oauth_token") ? msgJson.getString("oauth_token") : "";
                oAuth_token_secret = msgJson.has("oauth_token_secret") ? msgJson.getString("oauth_token_secret") : "";
                screen_name = msgJson.has("screen_name") ? msgJson.getString("screen_name") : "";
                user_id = msgJson.has("user_id") ? msgJson.getString("user_id") : "";
                TwitterWebSession.setSession(oAuth_token, oAuth_token_secret, user_id, screen_name);

                mWebCallback.onSuccess(TwitterWebSession.getSession());
            } else {
                int errorCode = resJson.optInt("code");
                String errorMsg = resJson.opt("msg") == null ? "" : resJson.opt("msg").toString();
                mWebCallback.onFailure(errorCode, errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = "TwitterWeb page data parse with exception : " + e.getMessage();
            Log.e(LOG_TAG, errorMsg);
            mWebCallback.onFailure(-3, errorMsg);
        }
    }

    public static int getRequestCode(){
        return 0x01;
    }

    /**
     * Holds the single session in four static strings that start empty; empty means not logged in,
     * so clearSession restores the initial state.
     */
    private static class TwitterWebSession{
        private static String webOAuthToken = "";
        private static String webOAuthTokenSecret = "";
        private static String webUserId = "";
        private static String webUserName = "";

        static boolean isValid(){
            return !webOAuthToken.isEmpty() && !webOAuthTokenSecret.isEmpty() && !webUserId.isEmpty();
        }

        static void setSession(String oAuthToken, String oAuthTokenSecret, String userId, String userName){
            webOAuthToken = oAuthToken;
            webOAuthTokenSecret = oAuthTokenSecret;
            webUserName = userName;
            webUserId = userId;
        }

        static void clearSession(){
            webUserId = "";
            webUserName = "";
            webOAuthTokenSecret = "";
            webOAuthToken = "";
        }

        static TwitterWrapperSession getSession(){
            return new TwitterWrapperSession(webOAuthToken,webOAuthTokenSecret,webUserId, webUserName);
        }
    }
}
