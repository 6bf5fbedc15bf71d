/*
 * Drives TwitterWrapper's web login from start to end inside the host runner. login starts the web
 * page activity, and the test reaches into that activity's WebView. It finds the JavaScript bridge
 * object registered under JS_INTERFACE_NAME and feeds it a result string, as the page itself
 * would. Every outcome reaches the shared callback, which records one line per call in calls, so
 * the tests check both the order and the count of success and failure reports. Each test starts
 * from a freshly launched host.
 */
package com.fenvitix.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.twitter.R;
import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
public class TwitterWrapperTest {
    /**
     * The URL handed to login; the first test checks that it is the URL the WebView last loaded.
     */
    private static final String PAGE = "https://login.example.com/twitter";
    private final AndroidHost host = new AndroidHost();
    /**
     * Each callback call appends one string here, and the session's toString supplies the success
     * text, so the expected string in pageResultBecomesTheSession pins that format.
     */
    private final List<String> calls = new ArrayList<>();
    private final TwitterWrapperCallback callback = new TwitterWrapperCallback() {
        @Override
        public void onSuccess(TwitterWrapperSession session) {
            calls.add("success " + session);
        }

        @Override
        public void onFailure(int code, String msg) {
            calls.add("failure " + code + " " + msg);
        }
    };

    @Before
    public void launch() throws Exception {
        // Permissions are granted before launch, so the main activity has nothing missing to
        // request; host.main then holds the activity that login uses as its parent.
        host.grantManifestPermissions();
        host.launch(null);
    }

    private WebView openPage() throws Exception {
        // runOs lets the started activity come up before INTLSDK.getActivityCur reads it; the
        // WebView is taken as child 0 of the twitter_web_view_layout container.
        TwitterWrapper.login(host.main.get(), PAGE, callback);
        host.runOs();
        Activity page = INTLSDK.getActivityCur();
        return (WebView) ((ViewGroup) page.findViewById(R.id.twitter_web_view_layout)).getChildAt(0);
    }

    private void pageResult(String resultJson) throws Exception {
        // Each call opens a fresh page, so a test that calls this several times starts several
        // login flows, and the runOs after the bridge call lets the result reach the callback
        // before any assertion.
        WebView web = openPage();
        ((TwitterWebActivity.WebLoginBridge) shadowOf(web).getJavascriptInterface(TwitterWebActivity.JS_INTERFACE_NAME))
                .handleWebLoginResult(resultJson);
        host.runOs();
    }

    @Test
    public void pageResultBecomesTheSession() throws Exception {
        assertEquals(PAGE, shadowOf(openPage()).getLastLoadedUrl());
        // Code 0 with all four fields in msg is the success shape; oauth_token,
        // oauth_token_secret, user_id and screen_name become token, secret, userId and userName in
        // the session.
        pageResult("{\"code\":0,\"msg\":{\"oauth_token\":\"tok\",\"oauth_token_secret\":\"sec\",\"user_id\":\"42\",\"screen_name\":\"player\"}}");

        assertEquals(List.of("success TwitterWrapperSession{token=tok, secret=sec, userId=42, userName=player}"), calls);
        assertTrue(TwitterWrapper.isChannelLogin());
        assertEquals("42", TwitterWrapper.getSession().userId);
        // After success the current activity is the main one again.
        assertEquals(host.main.get(), INTLSDK.getActivityCur());
    }

    @Test
    public void failuresAndIncompleteResults() throws Exception {
        pageResult("{\"code\":0,\"msg\":{\"oauth_token\":\"tok\"}}");
        assertFalse(TwitterWrapper.isChannelLogin());
        assertNull(TwitterWrapper.getSession());
        pageResult("{\"code\":89,\"msg\":\"Invalid or expired token\"}");
        pageResult("not json");
        assertEquals("failure 89 Invalid or expired token", calls.get(1));
        // Text that isn't JSON is reported with code -3 and a message beginning with the
        // parse-exception wording.
        assertTrue(calls.get(2).startsWith("failure -3 TwitterWeb page data parse with exception"));

        openPage();
        // Pressing the close button reports code 0 with the message user cancel, so code 0 in
        // onFailure does not mean success.
        INTLSDK.getActivityCur().findViewById(R.id.twitter_btn_close).performClick();
        host.runOs();
        assertEquals("failure 0 user cancel", calls.get(3));
        // Exactly four lines: each of the four flows was reported once and none twice.
        assertEquals(4, calls.size());
    }

    @Test
    public void logoutClearsTheSessionAndTheAuthCookie() throws Exception {
        pageResult("{\"code\":0,\"msg\":{\"oauth_token\":\"tok\",\"oauth_token_secret\":\"sec\",\"user_id\":\"42\"}}");
        // The cookie is checked to be present first, so its absence after logout is shown to be
        // logout's doing.
        CookieManager.getInstance().setCookie("https://.twitter.com", "auth_token=secret-token");
        assertTrue(CookieManager.getInstance().getCookie("https://.twitter.com").contains("secret-token"));
        TwitterWrapper.logout(host.main.get());

        assertFalse(TwitterWrapper.isChannelLogin());
        // String.valueOf turns a null cookie string into the text null, so the check also passes
        // when no cookie remains at all.
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie("https://.twitter.com")).contains("secret-token"));
    }

    @Test
    public void aResultWithoutALoginIsDropped() throws Exception {
        // Clearing the static mWebCallback through reflection gives the state with no login in
        // progress; a canceled result under the wrapper's request code must then reach no
        // callback.
        Field webCallback = TwitterWrapper.class.getDeclaredField("mWebCallback");
        webCallback.setAccessible(true);
        webCallback.set(null, null);
        shadowOf(host.main.get()).callOnActivityResult(TwitterWrapper.getRequestCode(), Activity.RESULT_CANCELED,
                new Intent().putExtra("msg", "user cancel"));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void emptyUrlStartsNothing() {
        // With an empty URL login starts no activity, as the empty started-activity queue shows.
        TwitterWrapper.login(host.main.get(), "", callback);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
