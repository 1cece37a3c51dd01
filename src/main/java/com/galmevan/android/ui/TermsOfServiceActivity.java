/*
 * Shows a terms page in a WebView and returns RESULT_OK when the user agrees, or RESULT_CANCELED
 * when they cancel or the page fails. The agree and cancel buttons stay hidden until the page
 * finishes loading without an error. loadFailed is shared by the WebView client callbacks, so a
 * page-finished event after an error does not reveal the buttons. Back and the menu's back and
 * forward items move through the WebView history first.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmevan.android.R;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.UI;

import java.util.Locale;

public class TermsOfServiceActivity extends AppCompatActivity {

    private WebView webView;
    private Events events;
    /**
     * Set by onReceivedError and never cleared. onPageFinished checks it because a failed load can
     * still report that the page has finished.
     */
    private boolean loadFailed;

    /**
     * Steps back through visited pages first; only with no history left does Back leave the
     * activity, with no result set here.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UI.setCurrentActivity(this);

        events = new Events(this);

        setContentView(R.layout.tos);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setTitle(R.string.app_name);

        events.logEvent("Show TOS");

        try {

            findViewById(R.id.buttonAgree).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    events.logEvent("TOS OK");

                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });

            findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    events.logEvent("TOS Cancel");

                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

            // The buttons start hidden so the user cannot agree before the terms have loaded.
            findViewById(R.id.buttonsLayout).setVisibility(View.GONE);

            webView = (WebView)findViewById(R.id.webView);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {

                // Keeps every link inside this WebView instead of handing it to another app.
                // Returning true tells WebView the load was handled here.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d("WebActivity", "loading url " + url);

                    view.loadUrl(url);

                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // After a load error this returns early, so the buttons stay hidden while the
                    // activity finishes.
                    if (loadFailed) {
                        return;
                    }
                    events.logEvent("TOS Loaded");

                    findViewById(R.id.buttonsLayout).setVisibility(View.VISIBLE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    loadFailed = true;
                    UI.showLongToast(TermsOfServiceActivity.this, "Unable to load page, please try again later");

                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

            // The page is requested with the device's language code as a query parameter.
            webView.loadUrl("https://www.mobile-app.example/privacy?lang=" + Locale.getDefault().getLanguage());
        } catch (Exception e) {
            // Any failure while wiring the views cancels and closes, the same way a load error
            // does.
            UI.showLongToast(this, "Unable to load page, please try again later");
            events.logError("Terms Of Service", e);

            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back and forward return false when there is no history in that direction, leaving the
        // item unhandled. Close always cancels and finishes.
        if (item.getItemId() == R.id.action_back) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        if (item.getItemId() == R.id.action_forward) {
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
                return true;
            }
        }
        if (item.getItemId() == R.id.action_close) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return false;
    }
}
