// Stand-in for the Dropbox SDK v1 AndroidAuthSession (the SDK is not served): holds the app key and,
// once linked, the access token pair. startAuthentication starts the stand-in AuthActivity, which
// must be declared in the manifest with the "db-<app key>" scheme, as the SDK demands.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

    private final AppKeyPair mAppKeyPair;

    private AccessTokenPair mAccessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        this(appKeyPair, type, null);
    }

    /**
     * The access type is dropped here, whereas the Dropbox SDK session keeps it and returns it
     * from getAccessType.
     */
    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        mAppKeyPair = appKeyPair;
        mAccessTokenPair = accessTokenPair;
    }

    public void startAuthentication(Context context) {
        AuthActivity.sResult = null;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + mAppKeyPair.key + "://1/connect"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        boolean declared = false;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            declared |= AuthActivity.class.getName().equals(info.activityInfo.name);
        }
        if (!declared) {
            throw new IllegalStateException("URI scheme in your app's manifest is not set up correctly."
                    + " You should have a " + AuthActivity.class.getName() + " with the scheme: db-"
                    + mAppKeyPair.key);
        }
        intent.setClass(context, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean authenticationSuccessful() {
        return AuthActivity.sResult != null;
    }

    public void finishAuthentication() throws IllegalStateException {
        AccessTokenPair result = AuthActivity.sResult;
        if (result == null) {
            throw new IllegalStateException("Authentication was not successful");
        }
        AuthActivity.sResult = null;
        mAccessTokenPair = result;
    }

    public AccessTokenPair getAccessTokenPair() {
        return mAccessTokenPair;
    }

    @Override
    public boolean isLinked() {
        return mAccessTokenPair != null;
    }

    public void unlink() {
        mAccessTokenPair = null;
    }
}
