/*
 * Lets the user attach a message, an optional PIN and an optional expiry time in seconds, then
 * returns them to the caller as result extras. The starting values come from the launch Intent on
 * first creation and from the saved Bundle after recreation. Both sources use the same RESULT_*
 * keys that onSaveInstanceState writes and handleSaveClick returns. Checking the passcode box
 * launches PinCodeActivity and collects its answer in onActivityResult. Checking the timeout box
 * opens a minutes/seconds dialog.
 */
package com.vallavio.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.vallavio.R;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.util.CommonUtil;

import net.simonvt.numberpicker.NumberPicker;

public class AdvancedOptionsActivity extends BaseCheckPinDDActivity implements
        CompoundButton.OnCheckedChangeListener {

    /**
     * Lets onActivityResult recognise the reply from PinCodeActivity.
     */
    private static final int REQUEST_CODE_ENTER_PASSCODE = 2;

    /**
     * These keys are shared by the incoming Intent, the saved instance state and the result
     * Intent.
     */
    public static final String RESULT_MESSAGE = "RESULT_MESSAGE";
    public static final String RESULT_PIN = "RESULT_PIN";
    public static final String RESULT_SEND_BY_EMAIL = "RESULT_SEND_BY_EMAIL";
    public static final String RESULT_EXPIRE_TIME = "RESULT_EXPIRE_TIME";

    /**
     * When this extra is absent or false, the whole timeout row is hidden.
     */
    public static final String VIEW_TIMER_VISIBILITY = "VIEW_TIMER_VISIBILITY";

    private TextView mMessageTextView;
    private CheckBox mPasscodeCheckBox;
    private CheckBox mViewTimeOutCheckBox;

    /**
     * A null value means no PIN is set; handleSaveClick then leaves out both RESULT_PIN and
     * RESULT_SEND_BY_EMAIL.
     */
    private String mPin;
    /**
     * Starts as true, but both loaders replace it with false when a PIN exists and the flag is
     * missing.
     */
    private boolean mSendCodeByEmail = true;
    /**
     * The expiry time in seconds, stored as a decimal string; null means no timeout.
     */
    private String mTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_options);

        mMessageTextView = (TextView)findViewById(R.id.activity_adv_opts_message_edittext);
        mMessageTextView.requestFocus();

        mPasscodeCheckBox = (CheckBox)findViewById(R.id.activity_adv_opts_sec_code_checkbox);
        mViewTimeOutCheckBox = (CheckBox)findViewById(R.id.activity_adv_opts_time_out_checkbox);

        if (savedInstanceState == null) {
            loadDataFromIntent();
        } else {
            loadFromBundle(savedInstanceState);
        }

        // The listener is attached only after loading, so the loaders' setChecked(false) calls do
        // not open the expiry dialog.
        mViewTimeOutCheckBox.setOnCheckedChangeListener(this);

    }

    private void setupVisibility() {
        final boolean visibility = getIntent().getBooleanExtra(VIEW_TIMER_VISIBILITY, false);
        if (!visibility) {
            findViewById(R.id.activity_adv_opts_time_out_layout).setVisibility(View.GONE);
        }
    }

    private void loadDataFromIntent() {

        // The listener is detached so that clearing the checkbox here cannot trigger
        // showViewExpireTimer.
        mViewTimeOutCheckBox.setOnCheckedChangeListener(null);

        setupVisibility();

        mPin = getIntent().getStringExtra(RESULT_PIN);
        // The passcode checkbox is cleared only when there is no PIN; otherwise it keeps its
        // layout state.
        if (mPin == null) {
            mPasscodeCheckBox.setChecked(false);
        } else {
            mSendCodeByEmail = getIntent().getBooleanExtra(RESULT_SEND_BY_EMAIL, false);
        }

        String message = getIntent().getStringExtra(RESULT_MESSAGE);
        if (message != null) {
            mMessageTextView.setText(message);
        }

        mTime = getIntent().getStringExtra(RESULT_EXPIRE_TIME);
        if (mTime == null) {
            mViewTimeOutCheckBox.setChecked(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes every field under the key that loadFromBundle reads back.
        outState.putString(RESULT_MESSAGE, mMessageTextView.getText().toString());
        outState.putString(RESULT_PIN, mPin);
        outState.putBoolean(RESULT_SEND_BY_EMAIL, mSendCodeByEmail);
        outState.putString(RESULT_EXPIRE_TIME, mTime);
        super.onSaveInstanceState(outState);
    }

    private void loadFromBundle(Bundle bundle) {

        // This mirrors loadDataFromIntent, reading from the restored Bundle instead of the Intent.
        mViewTimeOutCheckBox.setOnCheckedChangeListener(null);

        setupVisibility();

        mPin = bundle.getString(RESULT_PIN);
        if (mPin == null) {
            mPasscodeCheckBox.setChecked(false);
        } else {
            mSendCodeByEmail = bundle.getBoolean(RESULT_SEND_BY_EMAIL, false);
        }

        String message = bundle.getString(RESULT_MESSAGE);
        if (message != null) {
            mMessageTextView.setText(message);
        }

        mTime = bundle.getString(RESULT_EXPIRE_TIME);
        if (mTime == null) {
            mViewTimeOutCheckBox.setChecked(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_CODE_ENTER_PASSCODE: {
            if (resultCode == RESULT_OK) {
                // PinCodeActivity returns the PIN under RESULT_PIN and the email choice under
                // "RESULT_SEND".
                mPin = data.getExtras().getString(RESULT_PIN);
                mSendCodeByEmail = data.getExtras().getBoolean("RESULT_SEND");
            } else {
                // A cancelled or failed PIN entry unchecks the box, so its state stays consistent
                // with mPin being null.
                mPin = null;
                mPasscodeCheckBox.setChecked(false);
            }
        }
            break;
        default:
            break;
        }

    }

    public void handleCancelClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void handleSaveClick(View view) {
        String message = mMessageTextView.getText().toString();
        Intent intent = new Intent();
        // Extras are added only for values that are set. For example, with a PIN "1234", an empty
        // message and no timeout, the result holds only RESULT_PIN and RESULT_SEND_BY_EMAIL.
        if (message != null && message.length() > 0) {
            intent.putExtra(RESULT_MESSAGE, message);
        }
        if (!CommonUtil.isEmpty(mPin)) {
            intent.putExtra(RESULT_PIN, mPin);
            intent.putExtra(RESULT_SEND_BY_EMAIL, mSendCodeByEmail);
        }
        if (!CommonUtil.isEmpty(mTime)) {
            intent.putExtra(RESULT_EXPIRE_TIME, mTime);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Clicking the row toggles the checkbox and then runs the same logic as a direct checkbox
     * click.
     */
    public void handleEnablePasscodeClick(View view) {
        mPasscodeCheckBox.setChecked(!mPasscodeCheckBox.isChecked());
        handlePassCodeCheckBoxClick(mPasscodeCheckBox);
    }

    /**
     * Checking the box asks for a PIN through PinCodeActivity; unchecking it discards any PIN
     * already chosen.
     */
    public void handlePassCodeCheckBoxClick(View v) {
        if (mPasscodeCheckBox.isChecked()) {
            final Intent i = new Intent(this, PinCodeActivity.class);
            startActivityForResult(i, REQUEST_CODE_ENTER_PASSCODE);
        } else {
            mPin = null;
        }
    }

    public void handleViewTimeOut(View v) {
        // Because the listener is attached, this toggle reaches onCheckedChanged, which opens the
        // dialog or clears mTime.
        mViewTimeOutCheckBox.setChecked(!mViewTimeOutCheckBox.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.activity_adv_opts_time_out_checkbox:
            if (isChecked) {
                showViewExpireTimer();
            } else {
                mTime = null;
            }
            break;
        default:
            break;
        }
    }

    private void showViewExpireTimer() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View view = getLayoutInflater().inflate(R.layout.dialog_set_expiration_timer_sec_min, null);

        final NumberPicker secondsNumberPicker = (NumberPicker)view.findViewById(R.id.seconds_number_picker);
        final NumberPicker minutesNumberPicker = (NumberPicker)view.findViewById(R.id.minutes_number_picker);

        // Both pickers range from 0 to 60, and the dialog opens preset to 60 seconds and 0
        // minutes.
        secondsNumberPicker.setMaxValue(60);
        secondsNumberPicker.setMinValue(0);
        secondsNumberPicker.setFocusable(true);
        secondsNumberPicker.setFocusableInTouchMode(true);

        minutesNumberPicker.setMaxValue(60);
        minutesNumberPicker.setMinValue(0);
        minutesNumberPicker.setFocusable(true);
        minutesNumberPicker.setFocusableInTouchMode(true);

        secondsNumberPicker.setValue(60);
        minutesNumberPicker.setValue(0);

        builder.setView(view);
        builder.setTitle("Set Expiration Timer");

        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long time = 0;
                // For example, 2 minutes and 30 seconds gives 30 + 2*60 = 150, so mTime becomes
                // "150".
                time += secondsNumberPicker.getValue();
                time += minutesNumberPicker.getValue() * 60;
                mTime = String.valueOf(time);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unchecking fires onCheckedChanged with false, which sets mTime to null.
                mViewTimeOutCheckBox.setChecked(false);
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home: {
            // Pressing the Up button discards changes in the same way as handleCancelClick.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        }
        return super.onOptionsItemSelected(item);
    }
}
