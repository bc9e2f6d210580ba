/*
 * Shows a web page whose URL comes from the launching intent, in a full-screen activity with three
 * exclusive states: a loading spinner, the page, or a retry panel. The WebViewClient drives these
 * states. onPageStarted shows loading, onReceivedError sets the isError flag, and onPageFinished
 * reads that flag to pick the retry panel or the content. After a good load, a script is injected
 * that wires the page's "back" element to a JavaScript bridge. The bridge call closes the activity
 * the same way the back key does.
 */
package com.dorvalor.rocket;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.util.DebugUtil;

public class RedPackageMallWebActivity extends BaseActivity {

    private static final String TAG = RedPackageMallWebActivity.class
            .getSimpleName();
    public static final String WEB_TITLE = "title";
    public static final String WEB_URL_EXTRAS = "url";
    WebView webView;
    ProgressBar progressBar;
    View retryView;
    Button btnRetry;
    /**
     * Set only by onReceivedError and cleared only by the retry button, so after a failed load
     * every later onPageFinished shows the retry panel until the user taps retry.
     */
    private boolean isError = false;
    String loadURL;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled; repeats from a held key go to super. Closing slides the
        // page out to the right.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Must run before the content view is set, which is why it comes before super.onCreate and
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        DebugUtil.logVerbose(TAG, "onCreate");
        Intent intent = getIntent();
        intent.getStringExtra(WEB_TITLE);
        setContentView(R.layout.web_layout_forredpackage);
        // Views are looked up first so webView exists when the URL is loaded; loadURL is kept in a
        // field so the retry button can load it again.
        setupViews();
        loadURL = intent.getStringExtra(WEB_URL_EXTRAS);
        webView.loadUrl(loadURL);
    }

    private void showContent() {
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
    }

    private void showLoading() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
    }

    private void showRetry() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        retryView.setVisibility(View.VISIBLE);
    }

    private void setupViews() {
        webView = (WebView) findViewById(R.id.web_view);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        retryView = findViewById(R.id.retry_container);
        btnRetry = (Button) findViewById(R.id.retry_btn);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag before reloading lets the next onPageFinished show the content
                // instead of the retry panel again.
                isError = false;
                showLoading();
                webView.loadUrl(loadURL);
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        // The name "imagelistner" must match window.imagelistner in the script built by
        // addImageClickListner, or the page's click handler finds no object.
        webView.addJavascriptInterface(new JsObject(this), "imagelistner");
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            public void onPageFinished(WebView view, String url) {
                Log.e("tag", "onPageFinished");
                // onReceivedError for this load runs before the finish callback, so a failed page
                // is hidden behind the retry panel instead of being shown.
                if (isError) {
                    showRetry();
                } else {
                    showContent();
                    view.getSettings().setJavaScriptEnabled(true);
                    addImageClickListner();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                view.getSettings().setJavaScriptEnabled(true);
                super.onPageStarted(view, url, favicon);
                showLoading();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e("tag", "onReceivedError");
                isError = true;

            }
        });
    }

    /**
     * Runs an anonymous function in the loaded page that finds the element with id "back" and sets
     * its click handler to call openImage on the bridge. It is only called after a page finishes
     * without error. If the page has no such element, the script throws inside the page and
     * nothing is bound.
     */
    private void addImageClickListner() {
        webView.loadUrl("javascript:(function(){"
                + "var objs = document.getElementById (\"back\");   objs.onclick=function()  "
                + "    { "
                + "         window.imagelistner.openImage();" + "      }"
                + "  })()");
    }

    public class JsObject {
        private Context context;

        public JsObject(Context c) {
            this.context = c;
        }

        @JavascriptInterface
        public void openImage() {
            Log.e("tag", "come in========================");
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @JavascriptInterface
        public String toString() {
            return "imagelistner";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
