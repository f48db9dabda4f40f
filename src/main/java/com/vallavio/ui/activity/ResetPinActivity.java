/*
 * Resets the user's PIN through the cloud service's web page for the personal identity, shown in a
 * WebView that this activity steers itself. Each navigation is counted and reloaded in place.
 * Reaching the account page triggers a token validation request: its finish callback reports
 * success, and a data error ends the activity. The overridden finish shows a failure dialog before
 * closing, so the success path calls super.finish directly, after clearing the service cookies and
 * stamping the PIN time.
 */
package com.vallavio.ui.activity;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.R;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.Identity;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.util.CookieCleaner;
import com.vallavio.util.L;

public class ResetPinActivity extends BaseDataDroidActivity {

    public static final String TAG = ResetPinActivity.class.getSimpleName();

    private WebView mWebView;
    /**
     * Number of navigations seen by shouldOverrideUrlLoading; set to zero in onCreate.
     */
    private int mRedirects;
    CookieSyncManager mSyncManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pin);

        mRedirects = 0;

        // Cookie syncing starts here and stops in onDestroy.
        mSyncManager = CookieSyncManager.createInstance(this);
        mSyncManager.startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(WSConfig.BASE, null);

        mWebView = (WebView) findViewById(R.id.web_view);

        final IdentityService ids = IdentityService.from(this);
        final Identity identity = ids.getPersonalIdentity();

        // A null base address is replaced with a default before any URL is built from it.
        if (WSConfig.BASE == null) {
            WSConfig.BASE = "https://www.cloud-service.example/";
        }

        // The identity ID is substituted into the reset path under the base address.
        mWebView.loadUrl(String.format(WSConfig.BASE + "identities/reset_pin/%s/", identity.getIdentityId()));
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                L.d(TAG, "shouldOverrideUrlLoading: " + url);

                // The sixth navigation ends the flow: counts 1 to 5 load the URL, and count 6
                // calls finish, which shows the failure dialog.
                mRedirects++;
                if (mRedirects >= 6) {
                    finish();
                } else {
                    // Reaching the account page starts token validation; the page still loads
                    // while the request runs.
                    if (url.equals(WSConfig.BASE + "account/")) {
                        execute(CloudProviderRequestFactory.validateToken());
                    }
                    mWebView.loadUrl(url);
                }
                // Returning true stops the WebView from loading the URL itself; only the loadUrl
                // call above loads it.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
                L.d(TAG, "onReceivedSslError: " + error.toString());
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);

        setPinDisabled(true);
        findViewById(R.id.action_bar_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        // The dialog's listener calls super.finish directly, which skips the overridden finish and
        // its failure dialog.
        dialogShowMessage("Success", "PIN was reseted successfully.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeCookies();
                getLocalStorage().setPinTime(System.currentTimeMillis());
                setResult(RESULT_OK);
                ResetPinActivity.super.finish();
            }
        });
    }

    @Override
    public void onRequestDataError(Request request) {
        super.onRequestDataError(request);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSyncManager.stopSync();
    }

    @Override
    public void finish() {
        removeCookies();
        dialogShowMessage("Error", "Resetting PIN failed.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResetPinActivity.super.finish();
            }
        });
    }

    private void removeCookies() {
        CookieCleaner.from(this)
                .clearCookieByUrl(WSConfig.BASE);
    }
}
