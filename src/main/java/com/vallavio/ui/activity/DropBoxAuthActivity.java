/*
 * Shows a Dropbox authorization page in an in-app WebView and hands the final redirect back to the
 * Dropbox SDK. Callers go through start with the page URL. onCreate finishes at once when the
 * extras or the URL are missing or empty; otherwise setupWebView loads the page. Every navigation
 * is intercepted: a URL in the app-key scheme is passed as intent data to AuthActivity, and any
 * other URL is loaded in the same WebView.
 */
package com.vallavio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dropbox.client2.android.AuthActivity;
import com.vallavio.R;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.util.L;

public class DropBoxAuthActivity extends BaseDataDroidActivity {
    public static final String TAG = DropBoxAuthActivity.class.getSimpleName();
    private static final String EXTRA_URL = "url";

    /**
     * Stores the URL under EXTRA_URL, the key onCreate reads back.
     */
    public static void start(String url, Context ctx){
        Intent intent = new Intent(ctx, DropBoxAuthActivity.class);
        intent.putExtra(EXTRA_URL, url);
        ctx.startActivity(intent);
    }

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dbx_auth);

        final Bundle args = getIntent().getExtras();
        if(args == null){
            finish();
        } else {
            final String url = args.getString(EXTRA_URL);
            if(TextUtils.isEmpty(url)){
                finish();
            } else {
                setupWebView(url);
            }
        }
    }

    private void setupWebView(String url) {
        mWebView = (WebView) findViewById(R.id.web_view);
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(!TextUtils.isEmpty(url) && url.startsWith("db-" + getString(R.string.DBX_APP_KEY))){
                    final Intent completeAuth = new Intent(DropBoxAuthActivity.this, AuthActivity.class);
                    completeAuth.setData(Uri.parse(url));
                    startActivity(completeAuth);
                }
                else {
                    L.d(TAG, "shouldOverrideUrlLoading: " + url);
                    mWebView.loadUrl(url);
                }
                // Returning true in both branches stops the WebView from following links itself;
                // the else branch reloads the URL explicitly, so every page stays in this view.
                return true;
            }
        });

        // Disable password saving
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);


        mWebView.loadUrl(url);
    }
}
