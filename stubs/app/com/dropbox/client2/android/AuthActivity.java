// Stand-in for the Dropbox SDK v1 AuthActivity (the SDK is not served). Dropbox's sign-in page
// can't be reached, so starting this activity counts as the user allowing the app: it takes the
// token pair from an OAuth redirect in its data Uri ("db-<app key>://1/connect?oauth_token=..&
// oauth_token_secret=..") or, without one, issues a new pair, keeps it for AndroidAuthSession and
// finishes at once.
package com.dropbox.client2.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.dropbox.client2.session.AccessTokenPair;

import java.util.UUID;

public class AuthActivity extends Activity {

    /** The pair of the last sign-in, until AndroidAuthSession.finishAuthentication takes it. */
    static volatile AccessTokenPair sResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        String key = data == null ? null : data.getQueryParameter("oauth_token");
        String secret = data == null ? null : data.getQueryParameter("oauth_token_secret");
        if (key == null || secret == null) {
            key = UUID.randomUUID().toString().replace("-", "");
            secret = UUID.randomUUID().toString().replace("-", "");
        }
        sResult = new AccessTokenPair(key, secret);
        finish();
    }
}
