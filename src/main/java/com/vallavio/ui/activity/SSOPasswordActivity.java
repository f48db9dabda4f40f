package com.vallavio.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.vallavio.NccApplication;
import com.vallavio.R;

public class SSOPasswordActivity extends SherlockActivity {

	public static final String TAG = SSOPasswordActivity.class.getSimpleName();

	public static final String EXTRA_EMAIL = "EXTRA_EMAIL";

	public static final String RESULT_EMAIL = "RESULT_EMAIL";
	public static final String RESULT_PASSWORD = "RESULT_PASSWORD";

	private EditText mPasswordEditText;
	private EditText mVerifyPasswordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sso_password);

		mPasswordEditText = (EditText) findViewById(R.id.password_edit_text);
		mVerifyPasswordEditText = (EditText) findViewById(R.id.verify_password_edit_text);

		getWindow().setBackgroundDrawableResource(R.color.adv_opts_background);

		NccApplication.push(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		NccApplication.pop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void handleContinueClick(View view) {
		final String password = mPasswordEditText.getText().toString();
		final String verifyPassword = mVerifyPasswordEditText.getText().toString();
		if (password.length() == 0 || verifyPassword.length() == 0) {
			Toast.makeText(this, "Please enter password", Toast.LENGTH_LONG).show();
		} else if (!password.equals(verifyPassword)) {
			Toast.makeText(this, "Passwords don't match", Toast.LENGTH_LONG).show();
		} else {
			final Intent data = new Intent();
			data.putExtra(RESULT_PASSWORD, password);
			data.putExtra(RESULT_EMAIL, getIntent().getStringExtra(EXTRA_EMAIL));
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
