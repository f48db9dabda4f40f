/*
 * Base activity that gates each screen behind a PIN once the cloud provider is linked. onCreate
 * gets the Dropbox provider, and onResume runs checkPIN, which either launches
 * CentralizedPinActivity for a result, reports success directly, or falls to checkForcePINPolicy
 * when no PIN is enabled. onPause stamps the PIN time, so a return within 10 seconds skips the
 * prompt. PIN outcomes come back under REQUEST_PIN, where a non-OK result opens CloseAppActivity
 * and finishes this activity.
 */
package com.vallavio.ui.activity.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.vallavio.R;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.ui.activity.CentralizedPinActivity;
import com.vallavio.ui.activity.CloseAppActivity;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.util.L;

public abstract class BaseCheckPinDDActivity extends BaseDataDroidActivity {

    public static final String TAG = "BaseCheckPinDDActivity";
    /**
     * Request code shared by the PIN screen launches and by the direct success reports, so
     * onActivityResult handles both alike.
     */
    protected static final int REQUEST_PIN = 0xFF;

    protected CloudProvider mCloudProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "create cloud provider");
        mCloudProvider = DropboxCloudProvider.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPIN();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The time is stamped only when linked, the same condition under which checkPIN reads it.
        if (mCloudProvider.isLinked()) {
            getLocalStorage().setPinTime(System.currentTimeMillis());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PIN:
                // Any result other than RESULT_OK, such as the user backing out of the PIN screen,
                // closes the app.
                if (RESULT_OK != resultCode) {
                    CloseAppActivity.call(this);
                    finish();
                }
                break;
        }
    }

    protected void checkPIN() {
        if (!mCloudProvider.isLinked()) {
            L.d(TAG, "mCloudProvider is not linked " + mCloudProvider.toString());
        } else if (getLocalStorage().isPinEnabled()) {
            long pinTime = getLocalStorage().getPinTime();
            L.d("Main", " pinDiffTime " + (System.currentTimeMillis() - pinTime));
            // Ask for the PIN again once more than 10 seconds have passed
            if (System.currentTimeMillis() - pinTime > 10000L) {
                // Restarts the 10-second window before the PIN screen is shown.
                getLocalStorage().setPinTime(System.currentTimeMillis());
                Intent intent = new Intent(this, CentralizedPinActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, REQUEST_PIN);
            } else {
                // Reports success through onActivityResult so subclasses overriding it see the
                // same path as a real OK result.
                onActivityResult(REQUEST_PIN, RESULT_OK, null);
            }
        } else {
            checkForcePINPolicy();
        }
    }

    protected void checkForcePINPolicy() {
        DaoPolicyService dao = DaoPolicyService.getInstance(this);
        String company = dao.getForcePINEnabledCompany();
        // A null company means no enforcing policy, which counts as a pass.
        if (company == null) {
            L.d(TAG, "enforce-pin-mobile disable");
            onActivityResult(REQUEST_PIN, RESULT_OK, null);
        } else {
            String pinVal = getLocalStorage().getPin();
            String message;
            // A non-empty stored PIN selects the turn-off message, an empty one the create
            // message.
            if (pinVal.length() > 0) {
                message = getString(R.string.enforce_pin_turnoff, company);
            } else {
                message = getString(R.string.enforce_pin_create, company);
            }
            showEnforcePINDialog(message);
        }
    }

    DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent;
            String pinVal = getLocalStorage().getPin();
            // MODE_CHECK when a PIN is stored, MODE_SETUP when it is empty. The outcome returns under
            // REQUEST_PIN, so a non-OK result closes the app.
            if (pinVal.length() > 0) {
                intent = new Intent(BaseCheckPinDDActivity.this, CentralizedPinActivity.class);
                intent.putExtra("EXTRA_MODE", CentralizedPinActivity.MODE_CHECK);
                startActivityForResult(intent, REQUEST_PIN);
            } else {
                intent = new Intent(BaseCheckPinDDActivity.this, CentralizedPinActivity.class);
                intent.putExtra("EXTRA_MODE", CentralizedPinActivity.MODE_SETUP);
                startActivityForResult(intent, REQUEST_PIN);
            }
        }
    };

    public void showEnforcePINDialog(String message) {
        MessageDialogFragment newFragment = new MessageDialogFragment(getString(R.string.warning),
                message, onOk);
        // Not cancelable, so the only way on is onOk, whose PIN screen result again decides
        // whether the app closes.
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(), "MessageDialogFragment");
    }
}
