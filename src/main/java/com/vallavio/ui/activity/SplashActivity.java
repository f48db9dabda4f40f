/*
 * Startup screen that decides where the app goes first. After each resume, when
 * MigrationToProHelper.checkNccProCompatibility returns true, startup waits for
 * onContinueUseOldNcc; otherwise continueStartup runs at once. When the key storage, the secure
 * storage and a non-empty auth token all load, a token-validation request is sent. Every outcome
 * then opens MainActivity, except a connection error whose identity check throws
 * IllegalAccessException. Without a token, the login screen opens instead.
 */
package com.vallavio.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.dao.IdentityService;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.requestmanager.CloudProviderRequestManager;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.fragment.NccProMigrationDialogFragment;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.vallavio.util.MigrationToProHelper;

public class SplashActivity extends SherlockFragmentActivity implements RequestManager.RequestListener,
        NccProMigrationDialogFragment.MigrationDecisionListener {

    public static final String TAG = SplashActivity.class.getSimpleName();

    protected CloudProviderRequestManager mRequestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.d(TAG, "create");
        // requestWindowFeature has to come before any content is set, so it runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        
        FileUtil.clearCache();
        
        // Registered here and removed again with NccApplication.pop in onDestroy.
        NccApplication.push(this);

        getWindow().setBackgroundDrawable(null);
    }

    /**
     * Validates the stored token when linked, otherwise opens the login screen
     */
    private void continueStartup() {
        boolean isLinked = isLinked();
        L.d(TAG, "isLinked" + String.valueOf(isLinked));

        if (isLinked) {
            // FileUtil is initialized right after the request is sent, before its result arrives.
            requestValidateToken();
            FileUtil.initialize(getApplicationContext());
        } else {
            String accountName = LocalStorage.getInstance().getAccountName();
            // An account name left in storage without a loaded token is cleared by unlinking
            // before the login screen opens.
            if (!CommonUtil.isEmpty(accountName)) {
                L.d(TAG, "accountName is not empty - unlink");
                AccountUtil.unlink(this);
            }        
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // This runs on every post-resume, so returning to the splash repeats the check and the
        // startup.
        if (!MigrationToProHelper.checkNccProCompatibility(getSupportFragmentManager())) {
            continueStartup();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NccApplication.pop(this);
    }

    /**
     * True only when the key storage loads, the secure local storage loads and the auth token is
     * non-empty. The first step that fails is logged and the remaining steps are skipped, leaving
     * the result false.
     */
    private boolean isLinked() {
        boolean res = false;
        if (!KeyStorage.getInstance().load(getApplicationContext())) {
            L.d(TAG, "key storage return false");
        } else if (!LocalStorage.getInstance().loadSecure()) {
            L.d(TAG, "key storage loadSecure return false");
        } else {
            String authToken = LocalStorage.getInstance().getAuthToken();
            if (CommonUtil.isEmpty(authToken)) {
                L.d(TAG, "key storage authtoken is empty ");
            } else {
                res = true;
            }
        }
        
        return res;
    }

    private void requestValidateToken() {
        // This activity is the listener, so the outcome arrives in the onRequest callbacks below.
        mRequestManager = CloudProviderRequestManager.from(this);
        Request validateTokenRequest = CloudProviderRequestFactory.validateToken();
        mRequestManager.execute(validateTokenRequest, this);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only the token validation moves on. Other types leave the splash showing.
        switch (request.getRequestType()) {
            case CloudProviderRequestFactory.REQUEST_TYPE_VALIDATE_TOKEN:
                showMainActivity();
                break;
        }
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // A connection error still opens MainActivity. The exception is IllegalAccessException
        // from checkIdentityTimeOut, which unlinks the account and sends the user to login. Any
        // other exception is only logged.
        try {
            IdentityService.from(this).checkIdentityTimeOut();
        } catch (IllegalAccessException e) {
            L.e(TAG, e);
            AccountUtil.unlink(this);
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        } catch (Exception e) {
            L.e(TAG, e);
        }
        showMainActivity();
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        // Custom errors and data errors open MainActivity just as a successful validation does.
        showMainActivity();
    }

    @Override
    public void onRequestDataError(Request request) {
        showMainActivity();
    }

    private void showMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // A zero transition right after startActivity turns off the switch animation, and finish
        // removes the splash from the back stack.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Callback for migration decision
     */
    @Override
    public void onContinueUseOldNcc() {
        continueStartup();
    }
}
