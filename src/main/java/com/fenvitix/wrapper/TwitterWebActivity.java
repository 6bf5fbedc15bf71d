/*
 * Hosts a WebView built in code inside the layout's container and loads the intent's url. It ends
 * in one of three ways, each by setting a result and finishing. The page calls the bridge
 * (TwitterWrapper.handleWebLoginResult, then RESULT_OK), the main frame fails to load, or the user
 * closes or backs out past the first page (TwitterWrapper.cancelAuthorize, then RESULT_CANCELED).
 */
package com.fenvitix.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenvitix.foundation.INTLLog;
import com.fenvitix.twitter.R;

/**
 * Shows the web login page that TwitterWrapper.login gives in its "url" extra. The page hands its
 * result JSON to the "TwitterWrapper" JavaScript object; closing the page reports a cancel and a
 * page that fails to load WEBVIEW_LOGIN_ERROR_CODE, each in the result's "msg" extra.
 */
public class TwitterWebActivity extends Activity {
    public static final String JS_INTERFACE_NAME = "TwitterWrapper";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_web);
        final ProgressBar progress = findViewById(R.id.twitter_bar_progress);
        webView = new WebView(this);
        ((ViewGroup) findViewById(R.id.twitter_web_view_layout)).addView(webView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page can only reach the bridge with JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages call the bridge through a global object of this name.
        webView.addJavascriptInterface(new WebLoginBridge(), JS_INTERFACE_NAME);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // The bar hides once loading reaches 100.
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors end the login; a failed image or script inside the page
                // is ignored.
                if (request.isForMainFrame()) {
                    INTLLog.e("twitter web login page error: " + error.getDescription());
                    finishWithMessage(TwitterWrapper.WEBVIEW_LOGIN_ERROR_CODE, String.valueOf(error.getDescription()));
                }
            }
        });
        // The layout's back button behaves like the hardware back key.
        findViewById(R.id.twitter_btn_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.twitter_btn_close).setOnClickListener(v -> close());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Steps back through the page history first, and cancels only from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            close();
        }
    }

    private void close() {
        TwitterWrapper.cancelAuthorize();
        finishWithMessage(RESULT_CANCELED, "user cancel");
    }

    private void finishWithMessage(int resultCode, String msg) {
        setResult(resultCode, new Intent().putExtra("msg", msg));
        finish();
    }

    /**
     * Inner rather than static, so it can reach runOnUiThread and finish.
     */
    public class WebLoginBridge {
        /** The page's login result, as TwitterWrapper.handleWebLoginResult reads it. */
        @JavascriptInterface
        public void handleWebLoginResult(final String resultJson) {
            // JavaScript interface methods run on a WebView thread, not the main thread, so the
            // activity work is posted to the UI thread.
            runOnUiThread(() -> {
                TwitterWrapper.handleWebLoginResult(resultJson);
                // Success carries no msg extra.
                setResult(RESULT_OK);
                finish();
            });
        }
    }
}
