/*
 * Renders an HTML string from the "result html" extra in a WebView and waits for the page to
 * report back through a JavaScript bridge named "vallaVioSSOLogin". The page calls submit or
 * result; success ends the activity with RESULT_OK and the launching intent, and any other outcome
 * ends it with a toast. Navigation is limited to the host of WSConfig.BASE and to Dropbox hosts.
 * The host of the last intercepted URL is kept so that finish can clear its cookies on every exit
 * path.
 */
package com.vallavio.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.vallavio.R;
import com.vallavio.config.ErrorCode;
import com.vallavio.config.WSConfig;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.util.CookieCleaner;
import com.vallavio.util.L;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DropBoxRequestTokenActivity extends BaseDataDroidActivity {

    public static final String TAG = DropBoxRequestTokenActivity.class.getSimpleName();

    private WebView mWebView;
    private String mHTMLString = null;
    /**
     * Host of the most recent URL seen by shouldOverrideUrlLoading. It stays null until a URL
     * parses, and finish reads it.
     */
    private String mCookiesToRemove;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_login);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
        } else {
            mHTMLString = extras.getString("result html");

            if (mHTMLString == null) {
                L.e(TAG, new IllegalArgumentException("extra html mustnot be empty"));
                finish();
            } else {
                setupWebView();
                // setupWebView has already called loadData once, before JavaScript was enabled;
                // this second load runs after the bridge and client are attached.
                mWebView.loadData(mHTMLString, "text/html","utf-8");
            }
        }
    }

    private void setupWebView() {
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadData(mHTMLString, "text/html","utf-8");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mWebView.addJavascriptInterface(new JavaScriptInterface(), "vallaVioSSOLogin");

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    URL hostURL = new URL(url);
                    // The host is recorded before the allow-list check below, so it is kept even
                    // for a URL that is then refused.
                    mCookiesToRemove = hostURL.getHost();
                } catch (MalformedURLException e) {
                    L.e(TAG, e);
                }
                L.d(TAG, "shouldOverrideUrlLoading: " + url);
                // The page can call the bridge, so only the web service's and Dropbox's pages load.
                String host = Uri.parse(url).getHost();
                if (host != null && (host.equals(Uri.parse(WSConfig.BASE).getHost())
                        || ("." + host).endsWith(".dropbox.com"))) {
                    mWebView.loadUrl(url);
                }
                return true;
            }
        });

        // Disable password saving
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    private void validateToken() {
        // The launching intent is returned unchanged as the result data.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // This runs on every exit: the home button, the bridge callbacks and the missing-extra
        // cases in onCreate.
        if(mCookiesToRemove != null) {
            CookieCleaner.from(this).clearCookieByUrl(mCookiesToRemove);
        }

        super.finish();
    }

    public class JavaScriptInterface {

        JavaScriptInterface() {}

        @JavascriptInterface
        public void submit(int id) {
            validateToken();
        }

        @JavascriptInterface
        public void result(String result) {
            // The page sends HTML-escaped JSON, so &quot; is turned back into quotes first; for
            // example {&quot;error-code&quot;:0} becomes {"error-code":0}. A missing or
            // non-integer "error-code" throws JSONException and shows "Unknown error".
            String cleanJson = result.replace("&quot;", "\"");
            try {
                JSONObject responseObject =  new JSONObject(cleanJson);
                int errorCode = responseObject.getInt("error-code");
                if (errorCode == ErrorCode.NONE) {
                    validateToken();
                } else {
                    Toast.makeText(DropBoxRequestTokenActivity.this, "Request cancel", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(DropBoxRequestTokenActivity.this, "Unknown error",Toast.LENGTH_SHORT).show();
            }

            L.d(TAG, result);
            // This ends the activity on every outcome; on success, validateToken has already
            // called finish.
            finish();
        }
    }

}
