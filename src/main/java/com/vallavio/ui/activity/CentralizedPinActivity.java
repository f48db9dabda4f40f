/*
 * Shows a four-digit PIN keypad that checks, creates, changes or turns off the PIN, depending on
 * the mode passed in the launching intent. Each key press fills the next digit field, and filling
 * the last one calls checkPIN. Outside setup mode, the first full entry fetches the PIN from the
 * server. The success or error callback then clears firstTry and runs checkPIN again, which
 * compares the SHA-256 hash of the entry with the stored hash. Setup and change step through State
 * across several entries, then save stores the hash and sends it to the server; finishing that
 * request calls success, which returns RESULT_OK. When unlink-after-fails is on, each wrong entry
 * lowers a stored counter, and reaching zero unlinks the account and opens login.
 */
package com.vallavio.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CookieCleaner;
import com.vallavio.util.Hash;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.List;

public class CentralizedPinActivity extends BaseDataDroidActivity implements View.OnClickListener {
    public static final String TAG = CentralizedPinActivity.class.getSimpleName();

    /**
     * Key of the boolean extra, always true, in the result intent that success sets with
     * RESULT_OK.
     */
    public static final String RESULT_SUCCESS = "RESULT_SUCCESS";

    private static final int REQUEST_FORGOT_PIN = 9;

    /**
     * Value the stored failure counter is put back to after every successful entry.
     */
    private static final int PIN_FAILED_ATTEMPTS = 5;

    /**
     * Chosen through EXTRA_MODE; an intent without that extra runs as MODE_CHECK.
     */
    public static final int MODE_CHECK = 1;
    public static final int MODE_SETUP = 2;
    public static final int MODE_CHANGE = 3;
    public static final int MODE_TURN_OFF = 4;

    public static final String EXTRA_MODE = "EXTRA_MODE";
    private int mMode = MODE_CHECK;

    /**
     * Step within a multi-entry flow: setup uses FIRST and SECOND, change uses FIRST to THIRD, and
     * the check and turn-off modes never read it.
     */
    private State mState;
    /**
     * -1 means wrong entries are not counted; otherwise the remaining tries, read from and written
     * back to local storage so the count survives relaunches.
     */
    private int mAttemptLeft;
    private TextView mLockScreenPrompt;
    private List<EditText> mEditTextList = new ArrayList<>();
    /**
     * Index of the next digit field to fill, from 0 to 4; it equals the list size right after a
     * full entry.
     */
    private int mCurrentPosition;
    /**
     * True until the server PIN request has either finished or failed; while true, and not in
     * setup, a full entry starts that request instead of a comparison.
     */
    private boolean firstTry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_centralized_pin);

        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_CHECK);

        mLockScreenPrompt = (TextView) findViewById(R.id.lock_code_prompt);
        mCurrentPosition = 0;
        mEditTextList.add((EditText) findViewById(R.id.lock_digit_1));
        mEditTextList.add((EditText) findViewById(R.id.lock_digit_2));
        mEditTextList.add((EditText) findViewById(R.id.lock_digit_3));
        mEditTextList.add((EditText) findViewById(R.id.lock_digit_4));

        findViewById(R.id.pin1).setOnClickListener(this);
        findViewById(R.id.pin2).setOnClickListener(this);
        findViewById(R.id.pin3).setOnClickListener(this);
        findViewById(R.id.pin4).setOnClickListener(this);
        findViewById(R.id.pin5).setOnClickListener(this);
        findViewById(R.id.pin6).setOnClickListener(this);
        findViewById(R.id.pin7).setOnClickListener(this);
        findViewById(R.id.pin8).setOnClickListener(this);
        findViewById(R.id.pin9).setOnClickListener(this);
        findViewById(R.id.pin0).setOnClickListener(this);
        findViewById(R.id.pin_del).setOnClickListener(this);

        mState = State.FIRST;
        switch (mMode) {
            case MODE_CHECK:
            case MODE_TURN_OFF:
                mLockScreenPrompt.setText(R.string.pin_enter);
                break;
            case MODE_SETUP:
                mLockScreenPrompt.setText(R.string.pin_create);
                break;
            case MODE_CHANGE:
                mLockScreenPrompt.setText(R.string.pin__old_enter);
                break;
            default:
                break;
        }
        enableButtons(true);

        // The counter comes from storage, so failures from earlier launches still count against
        // the limit.
        if (getLocalStorage().isUnlinkAfter5Fails()) {
            mAttemptLeft = getLocalStorage().getPinFailedAttempts();
        } else {
            mAttemptLeft = -1;
        }
        firstTry = true;
        L.d(TAG, "onCreate task id :" + getTaskId());
    }

    /**
     * Plain digits of the first new-PIN entry, kept only to compare with the confirmation entry;
     * set to null on a mismatch.
     */
    private String mFirstInputedPin;

    @Override
    public void onClick(View v) {
        // A full entry may stay in the fields, for example while the server fetch runs, so the
        // next key press clears them and starts again at index 0 instead of indexing past the
        // list.
        if (mCurrentPosition >= mEditTextList.size()) {// Reset PIN
            reset();
        }
        switch (v.getId()) {
            case R.id.pin1:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(1));
                break;
            case R.id.pin2:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(2));
                break;
            case R.id.pin3:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(3));
                break;
            case R.id.pin4:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(4));
                break;
            case R.id.pin5:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(5));
                break;
            case R.id.pin6:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(6));
                break;
            case R.id.pin7:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(7));
                break;
            case R.id.pin8:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(8));
                break;
            case R.id.pin9:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(9));
                break;
            case R.id.pin0:
                mEditTextList.get(mCurrentPosition).setText(String.valueOf(0));
                break;
            // Delete steps back one field and clears it; at position 0 it does nothing, and it
            // returns early so the position is not advanced and no check runs.
            case R.id.pin_del:
                if (mCurrentPosition > 0) {
                    mCurrentPosition--;
                    mEditTextList.get(mCurrentPosition).setText("");
                    mEditTextList.get(mCurrentPosition).requestFocus();
                }
                return;
        }
        // For example, the fourth digit makes the position 4, equal to the list size, so checkPIN
        // runs with all four fields filled.
        mCurrentPosition++;

        if (mCurrentPosition == mEditTextList.size()) {
            checkPIN();
        } else {
            mEditTextList.get(mCurrentPosition).requestFocus();
        }
    }

    /**
     * The reply arrives in onRequestFinished, or in an error callback through onError; both clear
     * firstTry and call checkPIN again with the digits still in the fields.
     */
    public void requestServer() {
        executeWithProgress(CloudProviderRequestFactory.getCentralizePin());
        dialogShowContactingServer(getString(R.string.connecting), false);
    }

    /**
     * Called only when all four fields are filled; each branch either finishes the screen, moves
     * to the next State, or clears the fields through reset or incorrect.
     */
    public void checkPIN() {
        if (firstTry && mMode != MODE_SETUP) {
            requestServer();
        } else {
            String pin;
            switch (mMode) {
                case MODE_CHECK:
                    pin = getLocalStorage().getPin();
                    // Only the hash of the PIN is stored, so the entry is hashed before the
                    // comparison; a wrong entry counts as a failed attempt.
                    if (pin.equals(Hash.sha256(getEnteredPIN()))) {
                        success();
                        break;
                    }
                    incorrect();
                    break;
                case MODE_SETUP:
                    switch (mState) {
                        // First setup entry: keep the digits, clear the fields and wait for the
                        // same PIN again.
                        case FIRST:
                            mLockScreenPrompt.setText("Re-enter your PIN");
                            mFirstInputedPin = getEnteredPIN();
                            reset();
                            mState = State.SECOND;
                            break;
                        // A mismatch restarts setup at FIRST, while a match is saved and completes
                        // only when the server request finishes.
                        case SECOND:
                            pin = getEnteredPIN();
                            if (!pin.equals(mFirstInputedPin)) {
                                mLockScreenPrompt.setText("Enter your PIN");
                                Toast.makeText(this, "Pins not match...", Toast.LENGTH_LONG).show();
                                mFirstInputedPin = null;
                                reset();
                                mState = State.FIRST;
                                break;
                            }
                            save(pin);
                            break;
                    }
                    break;
                case MODE_CHANGE:
                    switch (mState) {
                        // The old PIN must match before a new one is asked for; a wrong old PIN
                        // counts as a failed attempt like in check mode.
                        case FIRST:
                            pin = getLocalStorage().getPin();
                            if (pin.equals(Hash.sha256(getEnteredPIN()))) {
                                reset();
                                mLockScreenPrompt.setText("Enter your new PIN");
                                mState = State.SECOND;
                                break;
                            }
                            incorrect();
                            break;
                        // The new PIN is held in plain digits until the confirmation entry in
                        // THIRD.
                        case SECOND:
                            mLockScreenPrompt.setText("Re-enter your PIN");
                            mFirstInputedPin = getEnteredPIN();
                            reset();
                            mState = State.THIRD;
                            break;
                        // A mismatch goes back to SECOND, so the old PIN is not asked for again.
                        case THIRD:
                            pin = getEnteredPIN();
                            if (!pin.equals(mFirstInputedPin)) {
                                mLockScreenPrompt.setText("Enter your PIN");
                                Toast.makeText(this, "Pins not match...", Toast.LENGTH_LONG).show();
                                mFirstInputedPin = null;
                                reset();
                                mState = State.SECOND;
                                break;
                            }

                            // reject a new PIN that is the same as the current one
                            String currentPin = getLocalStorage().getPin();
                            // Compared as hashes, since only the hash of the current PIN is
                            // available.
                            String enteredPinHashed = Hash.sha256(pin);
                            if (enteredPinHashed.equals(currentPin)) {
                                mLockScreenPrompt.setText("Enter your PIN");
                                mFirstInputedPin = null;
                                reset();
                                mState = State.SECOND;
                                dialogShowMessage("Alert", "You have entered a PIN you have used before, please enter a new PIN.");
                                break;
                            }
                            save(pin);
                            break;
                    }
                    break;
                // Checked like MODE_CHECK; success here only returns RESULT_OK, because the
                // force-PIN step in success skips this mode.
                case MODE_TURN_OFF:
                    pin = getLocalStorage().getPin();
                    if (pin.equals(Hash.sha256(getEnteredPIN()))) {
                        success();
                        break;
                    }
                    incorrect();
                    break;
            }
        }
    }

    /**
     * Joins the field texts in order, giving for example "1234" when the fields hold 1, 2, 3 and
     * 4; empty fields add nothing.
     */
    public String getEnteredPIN() {
        StringBuilder build = new StringBuilder();
        for (EditText editText : mEditTextList) {
            build.append(editText.getText());
        }
        return build.toString();
    }


    /**
     * Resets the failure counter and records the time of this entry; under the force-PIN policy,
     * only check and setup mark the PIN as enabled.
     */
    private void success() {
        getLocalStorage().setPinFailedAttempts(PIN_FAILED_ATTEMPTS);
        getLocalStorage().setPinTime(System.currentTimeMillis());

        if (DaoPolicyService.getInstance(this).isForcePINEnabled() && (mMode == MODE_CHECK || mMode == MODE_SETUP)) {
            getLocalStorage().setPinEnabled(true);
        }
        Intent intent = new Intent();
        intent.putExtra(RESULT_SUCCESS, true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The message uses the count before the decrement. With 3 tries left it shows "2 attempts
     * left" and stores 2. With 2 left it warns of the last attempt and stores 1. With 1 left it
     * stores 0 and unlinks. With -1 it only shows the message and resets.
     */
    private void incorrect() {
        String message = getString(R.string.incorect_pin);
        if (mAttemptLeft > 1) {
            message += " " + String.valueOf(mAttemptLeft - 1) + " attempts left";
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        reset();

        if (mAttemptLeft != -1) {
            mAttemptLeft--;
            getLocalStorage().setPinFailedAttempts(mAttemptLeft);
            if (mAttemptLeft == 1) {
                Toast.makeText(this, "You have last attempt before unlink.", Toast.LENGTH_LONG).show();
            }
            if (mAttemptLeft == 0) {
                unlink();
            }
        }
    }

    /**
     * Setting -1 first stops any later incorrect call from counting again. Then the keypad is
     * disabled, the account and the cookies for the base URL are cleared, every activity is
     * finished, and login is opened before this screen closes.
     */
    private void unlink() {
        mAttemptLeft = -1;

        L.d(TAG, "unlink");
        enableButtons(false);

        AccountUtil.unlink(this);
        CookieCleaner.from(this).clearCookieByUrl(WSConfig.BASE);

        NccApplication.finishAll();
        showLoginActivity();

        finish();
    }

    /**
     * The UNLINK_HAPPENS flag is committed at once, before the login screen starts, so that screen
     * can read it.
     */
    private void showLoginActivity() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("UNLINK_HAPPENS", true).commit();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }


    /**
     * A null or empty PIN is stored as an empty string rather than hashed. The local value is
     * written before the server call, so a failed request leaves it stored while onError asks for
     * the PIN again.
     */
    private void save(String pin) {
        if (pin != null && pin.length() > 0) {
            getLocalStorage().setPin(Hash.sha256(pin));
        } else {
            getLocalStorage().setPin("");
        }

        execute(CloudProviderRequestFactory.setCentralizedPin());
        dialogShowContactingServer("Saving pin", false);
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        L.d(TAG, "onRequestConnectionError: " + request);

        onError();
    }

    @Override
    public void onRequestDataError(Request request) {
        L.d(TAG, "onRequestDataError: " + request);
        onError();
    }

    /**
     * All three error callbacks end here: the prompt is reset, the progress dialog is closed and
     * the keypad is enabled again before one of the two branches runs.
     */
    public void onError() {
        mLockScreenPrompt.setText("Enter your PIN");
        dialogDismissContactingServer();
        enableButtons(true);

        // A failed PIN fetch checks the PIN here; a failed save leaves the PIN to be entered again.
        if (firstTry && mMode != MODE_SETUP) {
            firstTry = false;
            checkPIN();
        } else {
            reset();
        }
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        L.d(TAG, "onRequestCustomError: " + request);
        onError();
    }

    /**
     * Both the token check and the PIN fetch go on to the local comparison with the digits entered
     * before the request; finishing the save request completes the flow through success.
     */
    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        L.d(TAG, "onRequestFinished: " + request);
        switch (request.getRequestType()) {
            case CloudProviderRequestFactory.REQUEST_TYPE_VALIDATE_TOKEN:
            case CloudProviderRequestFactory.REQUEST_GET_CENTRALIZE_PIN:
                dialogDismissContactingServer();
                firstTry = false;
                checkPIN();
                break;
            case CloudProviderRequestFactory.REQUEST_TYPE_SET_CENTRALIZED_PIN:
                success();
                break;

            default:
                super.onRequestFinished(request, resultData);
                break;
        }
    }

    /**
     * Clears every field and puts the position and focus back on the first field; setting them
     * inside the loop gives the same end state as setting them once after it.
     */
    private void reset() {
        for (EditText text : mEditTextList) {
            text.setText("");
            mCurrentPosition = 0;
            mEditTextList.get(mCurrentPosition).requestFocus();
        }

    }

    private static final int DIALOG_UNLINKING = 1;

    /**
     * Only DIALOG_UNLINKING builds a dialog, and any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_UNLINKING:
                dialog = ProgressDialog.show(this, "Please wait", "Unlinking");
                break;
        }
        return dialog;
    }

    private class UnlinkAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            CentralizedPinActivity.this.finish();
        }
    }

    /**
     * Opens the reset screen; an OK result there is handled in onActivityResult like a correct
     * PIN, through success.
     */
    public void handleForgotPINClick(View view) {
        startActivityForResult(new Intent(this, ResetPinActivity.class), REQUEST_FORGOT_PIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FORGOT_PIN) {
            if (resultCode == RESULT_OK) {
                success();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        L.d(BaseDataDroidActivity.TAG, "CPA FINISH!!!");
    }

    /**
     * super runs first, so this screen is already closing. In check mode, or in setup under the
     * force-PIN policy, every activity is finished and the PIN time is set to a fixed value
     * instead of the current time. In the other modes the current time is recorded, as success
     * does.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mMode == MODE_CHECK || (mMode == MODE_SETUP && DaoPolicyService.getInstance(this).isForcePINEnabled())) {
            NccApplication.finishAll();
            getLocalStorage().setPinTime(10000L);
        } else {
            getLocalStorage().setPinTime(System.currentTimeMillis());
        }
    }

    /**
     * Steps of the setup and change flows; a new screen always starts at FIRST.
     */
    private enum State {
        FIRST, SECOND, THIRD,
    }

    /**
     * Switches all ten digit keys and the delete key together; they are disabled during unlinking
     * and enabled at creation and after each request error.
     */
    private void enableButtons(boolean enable) {
        findViewById(R.id.pin1).setEnabled(enable);
        findViewById(R.id.pin2).setEnabled(enable);
        findViewById(R.id.pin3).setEnabled(enable);
        findViewById(R.id.pin4).setEnabled(enable);
        findViewById(R.id.pin5).setEnabled(enable);
        findViewById(R.id.pin6).setEnabled(enable);
        findViewById(R.id.pin7).setEnabled(enable);
        findViewById(R.id.pin8).setEnabled(enable);
        findViewById(R.id.pin9).setEnabled(enable);
        findViewById(R.id.pin0).setEnabled(enable);
        findViewById(R.id.pin_del).setEnabled(enable);
    }

}
