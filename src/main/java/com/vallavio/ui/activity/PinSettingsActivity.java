/*
 * Preference screen that turns the local PIN lock on or off and changes the PIN. Every PIN entry
 * is handed to CentralizedPinActivity, in a mode chosen from LocalStorage state and company
 * policy. Each action starts that screen under a request code. onActivityResult then applies the
 * outcome by setting the enabled flag in LocalStorage and retitling the switch. Separately,
 * onPause stamps the time and onResume locks the screen again when the user has been away too
 * long; with the PIN off, it forces a setup or check if policy demands one. A failed lock result
 * closes the app.
 */
package com.vallavio.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.L;

public class PinSettingsActivity extends SherlockPreferenceActivity {
    private static final String TAG = "PinSettingsActivity";

    /**
     * Request codes for the PIN screen; REQUEST_PIN marks the lock prompts started from onResume,
     * and its result is handled apart from the settings actions.
     */
    public static final int REQUEST_CHECK_PIN = 1;
    public static final int REQUEST_SETUP_PIN = 2;
    public static final int REQUEST_CHANGE_PIN = 3;
    public static final int REQUEST_TURN_OFF_PIN = 4;
    private static final int REQUEST_PIN = 5;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pin_settings);

        final Preference switchPreference = findPreference("pin_settings_user_switch");
        switchPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                LocalStorage localStorage = LocalStorage.getInstance();
                boolean isPinEnabled = localStorage.isPinEnabled();
                String pin = localStorage.getPin();

                // When the PIN is enabled, turning it off needs the PIN. If a company enforces the
                // PIN, only a warning naming that company appears and the flag stays on.
                if (isPinEnabled) {
                    DaoPolicyService policyService = DaoPolicyService.getInstance(PinSettingsActivity.this);
                    String companyEnforcePIN = policyService.getForcePINEnabledCompany();
                    if (companyEnforcePIN == null) {
                        Intent intent = new Intent(PinSettingsActivity.this, CentralizedPinActivity.class);
                        intent.putExtra("EXTRA_MODE", CentralizedPinActivity.MODE_TURN_OFF);

                        startActivityForResult(intent, REQUEST_TURN_OFF_PIN);
                    } else {
                        showEnforceDlg(companyEnforcePIN);
                    }
                } else {
                    // Disabled with a stored PIN: verify it before enabling again. Disabled with
                    // no stored PIN: set one up first. Either way, success enables the PIN in
                    // onActivityResult.
                    if (pin.length() > 0) {
                        Intent intent = new Intent(PinSettingsActivity.this, CentralizedPinActivity.class);
                        intent.putExtra("EXTRA_MODE", CentralizedPinActivity.MODE_CHECK);

                        startActivityForResult(intent, REQUEST_CHECK_PIN);
                    } else {
                        Intent intent = new Intent(PinSettingsActivity.this, CentralizedPinActivity.class);
                        intent.putExtra("EXTRA_MODE", CentralizedPinActivity.MODE_SETUP);

                        startActivityForResult(intent, REQUEST_SETUP_PIN);
                    }
                }

                // Returning false leaves the click unconsumed, so the default preference handling
                // still runs.
                return false;
            }
        });

        Preference changePinPreference = findPreference("pin_settings_change_passcode");
        changePinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PinSettingsActivity.this, CentralizedPinActivity.class);
                intent.putExtra("EXTRA_MODE", CentralizedPinActivity.MODE_CHANGE);

                // REQUEST_CHANGE_PIN has no case in onActivityResult, so changing the PIN does not
                // alter the enabled flag here.
                startActivityForResult(intent, REQUEST_CHANGE_PIN);

                return false;
            }
        });

        findPreference("pin_settings_erase");
        // Sets the switch title from the stored flag before the screen is first shown.
        updateSettings();

        getWindow().setBackgroundDrawableResource(R.color.adv_opts_background);
        findViewById(R.id.action_bar_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Registered with the application here and removed in onDestroy, so the two calls stay
        // paired.
        NccApplication.push(this);
    }

    private void showEnforceDlg(String company) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(getString(R.string.enforce_pin_turnoff, company));
        builder.setPositiveButton(R.string.ok, null);

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NccApplication.pop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPIN();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalStorage localStorage = LocalStorage.getInstance();
        // checkPIN measures against this pause time on the next resume.
        localStorage.setPinTime(System.currentTimeMillis());
    }

    /**
     * Runs on every resume. Example: paused at 1000 ms and resumed at 12000 ms gives 11000 >
     * 10000, so the PIN prompt opens and the stamp is reset. Resumed at 9000 ms gives 8000, and
     * nothing happens.
     */
    private void checkPIN() {
        LocalStorage localStorage = LocalStorage.getInstance();
        if (localStorage.isPinEnabled()) {
            long timeStamp = localStorage.getPinTime();

            // ask for the PIN again after 10 seconds away
            if (System.currentTimeMillis() - timeStamp > 10000L) {
                // Resetting the stamp first means the interval restarts from the moment the prompt
                // opens.
                localStorage.setPinTime(System.currentTimeMillis());

                Intent intent = new Intent(this, CentralizedPinActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivityForResult(intent, REQUEST_PIN);
            }
        } else {
            checkForcePINPolicy();
        }
    }
    
    /**
     * Reached from checkPIN only when the PIN is disabled.
     */
    protected void checkForcePINPolicy() {
        final DaoPolicyService policyService = DaoPolicyService.getInstance(this);

        if (!policyService.isForcePINEnabled() ) {
            L.d(TAG, "enforce-pin-mobile disable");
            // With no policy, a successful REQUEST_PIN result is passed in directly;
            // onActivityResult then just returns, so no screen opens.
            onActivityResult(REQUEST_PIN, RESULT_OK, null);
        } else {
            LocalStorage localStorage = LocalStorage.getInstance();
            String pin = localStorage.getPin();
            // With the policy on, check an existing PIN or make the user set one. Both report
            // under REQUEST_PIN, so cancelling closes the app.
            if (pin.length() > 0) {
                Intent intent = new Intent(this, CentralizedPinActivity.class);
                intent.putExtra("EXTRA_MODE", CentralizedPinActivity.MODE_CHECK);

                startActivityForResult(intent, REQUEST_PIN);
            } else {
                Intent intent = new Intent(this, CentralizedPinActivity.class);
                intent.putExtra("EXTRA_MODE", CentralizedPinActivity.MODE_SETUP);

                startActivityForResult(intent, REQUEST_PIN);
            }
        }
    }

    /**
     * Reads the flag from LocalStorage, so it must run after any setPinEnabled to keep the title
     * in step.
     */
    private void updateSettings() {
        final Preference switchPreference = findPreference("pin_settings_user_switch");
        LocalStorage localStorage = LocalStorage.getInstance();
        boolean isPinEnabled = localStorage.isPinEnabled();

        if (isPinEnabled) {
            switchPreference.setTitle("Turn PIN off");
            DaoPolicyService.getInstance(this);
        } else {
            switchPreference.setTitle("Turn PIN on");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Lock prompts are settled here: any result other than RESULT_OK, cancel included, closes
        // the app through CloseAppActivity.
        if (requestCode == REQUEST_PIN) {
            if ( RESULT_OK != resultCode ) {
                CloseAppActivity.call(this);
            }
            return;
        }

        // Cancelled settings actions change nothing; check and setup both enable the PIN, and
        // turn-off disables it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHECK_PIN:
                    changePinStatus(true);
                    break;

                case REQUEST_SETUP_PIN:
                    changePinStatus(true);
                    break;

                case REQUEST_TURN_OFF_PIN:
                    changePinStatus(false);
                    break;
            }
        }
    }

    private void changePinStatus(final boolean enable) {
        LocalStorage localStorage = LocalStorage.getInstance();
        localStorage.setPinEnabled(enable);
        updateSettings();
    }
}
