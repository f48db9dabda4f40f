/*
 * Collects a name, email and password, checks them locally, and sends a sign-up request through
 * the base activity's execute. On success, the email and password from the result bundle go back
 * to the caller with RESULT_OK under KEY_RESULT_EMAIL and KEY_RESULT_PASSWORD, and the screen
 * closes. Server errors show a dialog and leave the form open for another try. Unless the state is
 * RELEASE, the form starts filled with sample values.
 */
package com.vallavio.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.R;
import com.vallavio.config.ErrorCode;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.util.D;
import com.vallavio.util.EmailValidator;
import com.vallavio.util.L;
import com.vallavio.util.RandomString;

public class SignUpActivity extends BaseDataDroidActivity {
	public static final String TAG = SignUpActivity.class.getSimpleName();

	/**
	 * Extra keys of the result intent built in onRequestFinished; the caller reads the registered
	 * credentials from them.
	 */
	public static final String KEY_RESULT_EMAIL = "KEY_RESULT_EMAIL";
	public static final String KEY_RESULT_PASSWORD = "KEY_RESULT_PASSWORD";

	private static final int DIALOG_ERROR_EMAIL_EXISTS = 2;
	private static final int DIALOG_INVALID_OR_MISSING_INFO = 3;

	private EditText mNameEditText;
	private EditText mEmailEditText;
	private EditText mPasswordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_sign_up);
		mNameEditText = (EditText) findViewById(R.id.activity_sign_up_name_edit_text);
		mEmailEditText = (EditText) findViewById(R.id.activity_sign_up_email_edit_text);
		mPasswordEditText = (EditText) findViewById(R.id.activity_sign_up_password_edit_text);
        fillTestData();
	}

    /**
     * Returns at once in the RELEASE state. Otherwise it fills in a random ten-character name,
     * lower-cased, plus a fixed email and password.
     */
    private void fillTestData() {
        if (D.getState().equals(D.State.RELEASE)) return;
        String userName = new RandomString(10).nextString().toLowerCase();
        mNameEditText.setText(userName);
        mEmailEditText.setText("test1@test-mail.example");
        mPasswordEditText.setText("Passw0rd");
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ERROR_EMAIL_EXISTS:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.activity_sign_up_dialog_error_email_exists_message);
			// The OK button only closes the dialog.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Stub code - empty Dlg
                }
            });
			dialog = builder.create();
			break;

		// Any other id, including DIALOG_INVALID_OR_MISSING_INFO, is left to the base class.
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Checks run in order: an empty field shows the fill-all toast, then a malformed email shows
	 * the invalid-email toast, and the request is sent only when both pass. For example, a filled
	 * name and password with an empty email gives the fill-all message, not the invalid-email one.
	 * Password strength is not checked.
	 */
	public void handleSignUpClick(View v) {
		String name = mNameEditText.getText().toString();
		String email = mEmailEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();

		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.activity_sign_up_toast_error_fill_all_fields, Toast.LENGTH_LONG).show();
		} else if (!EmailValidator.isValid(email)) {
			Toast.makeText(this, getString(R.string.activity_sign_up_toast_error_invalid_email), Toast.LENGTH_LONG).show();
		} else {
			// The request is queued before the progress dialog appears. onRequestCustomError
			// dismisses that dialog on a server error.
			execute(CloudProviderRequestFactory.signUp(name, email, password));
			dialogShowContactingServer("Registering");
		}
	}

	public void handleAlreadyHaveAccountClick(View v) {
		finish();
	}

	/**
	 * Every finished request counts as a sign-up success, because sign-up is the only request this
	 * screen sends. The credentials are read from the operation's result keys, not from the form
	 * fields.
	 */
	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		super.onRequestFinished(request, resultData);
		L.d(TAG, "onRequestFinished");
		Intent i = new Intent();
		i.putExtra(KEY_RESULT_EMAIL, resultData.getString("com.vallavio.operation.vallavio.SignUpOperation.PARAM_EMAIL"));
		i.putExtra(KEY_RESULT_PASSWORD, resultData.getString("com.vallavio.operation.vallavio.SignUpOperation.PARAM_PASSWORD"));
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		// The base handler is not called, so the progress dialog is dismissed here. EMAIL_EXISTS and
		// USERNAME_EXISTS both show the email-exists dialog, MISSING_OR_INVALID_INFO gets the
		// missing/invalid message, and any other code only closes the progress dialog.
		L.d(TAG, "onRequestCustomError");
		dialogDismissContactingServer();
		int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE");
		switch (errorCode) {
		case ErrorCode.EMAIL_EXISTS:
		case ErrorCode.USERNAME_EXISTS:
			showDialog(DIALOG_ERROR_EMAIL_EXISTS);
			break;

		case ErrorCode.MISSING_OR_INVALID_INFO:
            MessageDialogFragment dlg = new MessageDialogFragment(getString(R.string.error), getString(R.string.error_missing_invalid));
            dlg.show(getSupportFragmentManager(), MessageDialogFragment.class.getSimpleName());
			break;
		}
	}
}
