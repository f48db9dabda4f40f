/*
 * Full-screen WebView activity that loads the URL given in its intent. Its client keeps navigation
 * inside the view and refuses pages that fail certificate checks. finish() is overridden so cookie
 * cleanup happens however the activity closes through finish, including the Home button. Password
 * and form-data saving are switched off.
 */
package com.vallavio.ui.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.util.CookieCleaner;
import com.vallavio.util.L;

/**
 * Shows the page of the "url" extra (a file's secure view on the portal) in a WebView. Links stay
 * in the view, a certificate error cancels the load, and the page's cookies are cleared on finish.
 */
public class WebKitActivity extends BaseCheckPinDDActivity {

    public static final String TAG = WebKitActivity.class.getSimpleName();
    public static final String URL = "url";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The WebView is told not to keep passwords or form entries typed into the page.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself instead of handing it to a
                // browser app.
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel stops the load; the error is only logged at debug level, and the user
                // sees no message.
                handler.cancel();
                L.d(TAG, "onReceivedSslError: " + error.toString());
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra(URL));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        // Cookies are cleared for the original extra URL, not for pages visited after it.
        CookieCleaner.from(this).clearCookieByUrl(getIntent().getStringExtra(URL));
        super.finish();
    }
}
