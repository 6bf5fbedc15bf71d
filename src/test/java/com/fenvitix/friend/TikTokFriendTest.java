/*
 * Tests TikTokFriend.share and the replies TikTok sends back through ResultHandleActivity, all
 * reported on plugin callback 201. Config supplies the client key, scope and redirect URI that
 * authorization uses. The share helper builds the request and drains the host, and answer plays
 * TikTok's reply into the result activity. Local videos go out as content URIs through a file
 * provider. CDN shares either report the URL at once or first send the user through TikTok
 * authorization, which returns a code plus a PKCE verifier.
 */
package com.fenvitix.friend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.syvetix.host.AndroidHost;
import com.syvetix.host.HostRunner;
import com.tiktok.open.sdk.auth.AuthApi;
import com.tiktok.open.sdk.auth.utils.PKCEUtils;
import com.tiktok.open.sdk.share.ShareApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(HostRunner.class)
public class TikTokFriendTest {
    private final AndroidHost host = new AndroidHost();
    private final TikTokFriend friend = new TikTokFriend("seq-0");

    @Before
    public void launch() throws Exception {
        host.grantManifestPermissions();
        host.launch(null);
        INTLConfig.setConfig(new HashMap<>(Map.of("TIKTOK_CLIENT_KEY", "awclientkey", "TIKTOK_SCOPE", "user.info.basic",
                "TIKTOK_REDIRECT_URI", "https://game.example.com/tiktok/auth")));
    }

    /**
     * Every share uses method ID 201, and the newest callback is returned so that each share in a
     * sequence is checked on its own reply.
     */
    private JSONObject share(String seqId, String mediaPath, String extraJson) throws Exception {
        INTLBaseParams params = new INTLBaseParams();
        params.seq_id_ = seqId;
        params.method_id_ = 201;
        INTLFriendReqInfo info = new INTLFriendReqInfo();
        info.media_path_ = mediaPath;
        info.extra_json_ = extraJson;
        friend.share(params, info);
        AndroidHost.idle();
        return last();
    }

    /** TikTok answers the result activity, as its share request named it. */
    private JSONObject answer(Intent intent) throws Exception {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context.
        // runOs lets the activity handle the reply and report.
        host.app.startActivity(intent.setClass(host.app, ResultHandleActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.runOs();
        return last();
    }

    private static JSONObject last() throws Exception {
        List<JSONObject> results = AndroidHost.pluginCallbacks(201);
        // Returns null when no callback has come yet, rather than failing on an empty list.
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    @Test
    public void localVideoIsSharedThroughAContentUriAndTheAnswerReported() throws Exception {
        // The TikTok package must be installed for the share intent to target it.
        host.install("com.zhiliaoapp.musically");
        File video = new File(host.main.get().getExternalFilesDir("videos"), "clip.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        share("seq-1", video.getPath(), "{\"shareLocalVideoFlag\":true}");

        Intent toTikTok = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ShareApi.ACTION_SHARE, toTikTok.getAction());
        assertEquals("com.zhiliaoapp.musically", toTikTok.getPackage());
        assertEquals(ResultHandleActivity.class.getName(), toTikTok.getStringExtra("result_activity"));
        Uri uri = Uri.parse(toTikTok.getStringArrayListExtra("media_paths").get(0));
        // The file under the "videos" external files directory appears under the external_files
        // path of the provider's authority. Reading the three bytes back through the resolver
        // shows the URI can really be opened.
        assertEquals("content://com.norvevan.nikke.tiktokfileprovider/external_files/videos/clip.mp4", uri.toString());
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            assertEquals(3, in.readAllBytes().length);
        }

        // A reply with error code 0 gives ret 0 and echoes method 201.
        JSONObject result = answer(new Intent().putExtra("_aweme_open_sdk_params_error_code", 0));
        assertEquals(0, result.getInt("ret_code_"));
        assertEquals(201, result.getInt("method_id_"));
    }

    @Test
    public void sharesThatFailAndCdnShares() throws Exception {
        // Without TikTok installed a share gives 15. Once it is installed, a missing local file
        // gives 11.
        assertEquals(15, share("seq-1", "/no/such/clip.mp4", "{\"shareLocalVideoFlag\":true}").getInt("ret_code_"));
        host.install("com.zhiliaoapp.musically");
        assertEquals(11, share("seq-2", "/no/such/clip.mp4", "{\"shareLocalVideoFlag\":true}").getInt("ret_code_"));

        File video = new File(host.main.get().getExternalFilesDir(null), "clip.mp4");
        Files.write(video.toPath(), new byte[]{1});
        share("seq-3", video.getPath(), "");
        // A nonzero TikTok error code becomes ret 9999, and the raw code, -4 here, is passed
        // through as third_code_.
        JSONObject error = answer(new Intent().putExtra("_aweme_open_sdk_params_error_code", -4)
                .putExtra("_aweme_open_sdk_params_error_msg", "user cancelled"));
        assertEquals(9999, error.getInt("ret_code_"));
        assertEquals(-4, error.getInt("third_code_"));

        // A CDN share that needs no login answers at once with share_url and starts no activity.
        JSONObject direct = share("seq-4", "", "{\"shareLocalVideoFlag\":false,\"needLoginTikTok\":false,\"shareUrl\":\"https://cdn.example.com/v.mp4\"}");
        assertEquals(0, direct.getInt("ret_code_"));
        assertEquals("https://cdn.example.com/v.mp4", new JSONObject(direct.getString("extra_json_")).getString("share_url"));

        // With needLoginTikTok set, the share first starts authorization with the configured
        // client key, scope and redirect URI.
        share("seq-5", "", "{\"shareLocalVideoFlag\":false,\"needLoginTikTok\":true,\"shareUrl\":\"https://cdn.example.com/w.mp4\"}");
        Intent authorize = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AuthApi.ACTION_AUTHORIZE, authorize.getAction());
        assertEquals("awclientkey", authorize.getStringExtra("client_key"));
        assertEquals("user.info.basic", authorize.getStringExtra("scope"));
        assertEquals("https://game.example.com/tiktok/auth", authorize.getStringExtra("redirect_uri"));
        // TikTok's reply is a VIEW intent on the redirect URI. Its code query parameter is
        // returned as tiktiok_auth_code, beside the pending share_url and the code_verifier.
        JSONObject auth = new JSONObject(answer(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://game.example.com/tiktok/auth?code=auth-code-1&state=x"))).getString("extra_json_"));
        assertEquals("auth-code-1", auth.getString("tiktiok_auth_code"));
        assertEquals("https://cdn.example.com/w.mp4", auth.getString("share_url"));
        // The challenge sent at authorization must be derived from the returned verifier, so the
        // two form one PKCE pair.
        assertEquals(authorize.getStringExtra("code_challenge"), PKCEUtils.codeChallenge(auth.getString("code_verifier")));

        // without extra JSON the local video is shared again
        share("seq-6", video.getPath(), "");
        assertEquals(ShareApi.ACTION_SHARE, shadowOf(host.app).getNextStartedActivity().getAction());
    }
}
