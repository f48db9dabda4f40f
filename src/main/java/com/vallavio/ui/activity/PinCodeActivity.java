/*
 * Collects a PIN from the user and returns it to the calling activity in a result Intent, or
 * cancels. The edit text and checkbox are bound in onCreate. Restoring from a saved Bundle happens
 * only after those lookups, because loadFromBundle writes into both views. Typed text and checkbox
 * state survive recreation through onSaveInstanceState, under the same keys the result Intent uses
 * for its extras.
 */
package com.vallavio.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.vallavio.R;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;

public class PinCodeActivity extends BaseCheckPinDDActivity {

    /**
     * Keys shared by the result Intent extras and the saved-state Bundle, so one name is used for
     * both.
     */
    public static final String RESULT_PIN = "RESULT_PIN";
    public static final String RESULT_SEND = "RESULT_SEND";

    private EditText mPinCodeEditText;

    private CheckBox mCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code);

        mPinCodeEditText = (EditText) findViewById(R.id.activity_pin_code_edit_text);
        mPinCodeEditText.requestFocus();

        mCheckBox = (CheckBox) findViewById(R.id.activity_pin_code_checkbox);

        // Only a recreated activity has saved state; a fresh start leaves both views at their
        // layout defaults.
        if (savedInstanceState != null) {
            loadFromBundle(savedInstanceState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation counts as cancelling, so the caller gets RESULT_CANCELED and no
                // extras.
                setResult(RESULT_CANCELED);
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Bound as a click handler; it ends without a PIN, the same way Up does.
     */
    public void handleCancelClick(final View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(RESULT_PIN, mPinCodeEditText.getText().toString());
        outState.putBoolean(RESULT_SEND, mCheckBox.isChecked());

        super.onSaveInstanceState(outState);
    }

    /**
     * Needs onCreate to have bound both views first; missing keys give null text and an unchecked
     * box.
     */
    public void loadFromBundle(Bundle savedInstanceState) {
        mPinCodeEditText.setText(savedInstanceState.getString(RESULT_PIN));
        mCheckBox.setChecked(savedInstanceState.getBoolean(RESULT_SEND));
    }

    public void handleSaveClick(final View v) {
        String pin = mPinCodeEditText.getText().toString();
        // An empty entry keeps the activity open and only shows a short toast in the centre of the
        // screen.
        if (pin == null || pin.length() <= 0) {
            Toast msg = Toast.makeText(this, R.string.pin_code_enter_pin_code, Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
            return;
        }

        // On success the caller reads RESULT_PIN as the typed string and RESULT_SEND as a boolean
        // taken from the checkbox state.
        Intent result = new Intent();
        result.putExtra(RESULT_PIN, pin);
        result.putExtra(RESULT_SEND, !mCheckBox.isChecked() ? true : false);

        setResult(RESULT_OK, result);
        finish();
    }
}
