/*
 * Login screen: it checks the entered email and password and sends a login request through
 * CloudProviderRequestFactory. The base class's request callbacks then store the auth token and
 * open MainActivity, or show errors. On creation it deletes the CloudStorage rows. Depending on
 * D.getState(), it either shows a server picker that writes WSConfig.BASE and the stored URL, or
 * fixes the base URL. Cancelling the progress dialog flags every pending request, so a login that
 * still finishes unlinks the account instead of signing in. SSO goes through an email dialog to
 * SSOLoginActivity, and sign-up results are logged in at once.
 */
package com.vallavio.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.R;
import com.vallavio.config.ErrorCode;
import com.vallavio.config.WSConfig;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.D;
import com.vallavio.util.EmailValidator;
import com.vallavio.util.L;

public class LoginActivity extends BaseDataDroidActivity {
    public static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Both constants are 1, but one is an activity request code and the other a managed-dialog id,
     * so they do not clash.
     */
    private static final int REQUEST_CODE_SIGH_UP = 1;
    private static final int DIALOG_ENTER_EMAIL = 1;

    /**
     * Request key set by onLoginCancel and read in onRequestFinished.
     */
    public static final String CANCEL = "Cancel";
    /**
     * Default-SharedPreferences flag read by checkUnlink. When it is true at creation, the unlink
     * alert shows once and the flag is reset.
     */
    public static final String UNLINK_HAPPENS = "UNLINK_HAPPENS";

    private EditText mPasswordEditText;
    private EditText mEmailEditText;

    //setup server choise
    private EditText mEditTextUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);
        // This runs on every creation, before any login, with no selection arguments.
        getContentResolver().delete(NccContent.CloudStorage.CONTENT_URI, null, null);

        mEmailEditText = (EditText) findViewById(R.id.activity_login_login_edit_text);
        mPasswordEditText = (EditText) findViewById(R.id.activity_login_password_edit_text);

        if(D.getState() == D.State.DEBUG_PRODUCTION){
            mEmailEditText.setText("tester@securevault.example");
            mPasswordEditText.setText("PASSWORD_PLACEHOLDER");
        }

        // The server picker appears only in these two states. In every other state the base URL is
        // fixed and the stored URL is overwritten with an empty string.
        if(D.getState() == D.State.RELEASE_FOR_QA || D.getState() == D.State.DEBUG_PRODUCTION){

            addServersChoice();

        } else {
            WSConfig.BASE = "https://www.securevault.example/";
            LocalStorage.getInstance().setUrl("");
        }

        checkUnlink();
    }

    private void addServersChoice() {

        findViewById(R.id.login_setup_server_layout).setVisibility(View.VISIBLE);

        mEditTextUrl = (EditText) findViewById(R.id.login_staging_url);
        mEditTextUrl.setText("http://192.168.0.10:8080/");

        // The stored URL replaces WSConfig.BASE before the buttons are set, so the picker shows
        // the last choice. Any value that matches no preset selects custom and is copied into the
        // field.
        WSConfig.BASE = getLocalStorage().getUrl();

        RadioButton prod = (RadioButton) findViewById(R.id.server_prod);
        RadioButton custom = (RadioButton) findViewById(R.id.server_custom);
        RadioButton stag =  (RadioButton) findViewById(R.id.server_staging);

        // The initial setChecked calls run before the listener is attached, so they neither
        // rewrite the stored URL nor show a toast.
        if("https://www.securevault.example/".equals(WSConfig.BASE)){
            prod.setChecked(true);
        } else if("https://staging.securevault.example/".equals(WSConfig.BASE)){
            stag.setChecked(true);
        } else {
            custom.setChecked(true);
            mEditTextUrl.setText(WSConfig.BASE);
        }

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.server_group);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id) {
                    case R.id.server_prod:
                        WSConfig.BASE = "https://www.securevault.example/";
                        break;
                    case R.id.server_staging:
                        WSConfig.BASE = "https://staging.securevault.example/";
                        break;
                    case R.id.server_custom:
                        // The field is read only at the moment custom is selected. Later edits
                        // take effect only after switching to another button and back, because
                        // re-checking the checked button fires no change.
                        WSConfig.BASE = mEditTextUrl.getText().toString();
                        break;
                }
                getLocalStorage().setUrl(WSConfig.BASE);
                showCentreToast("base url was set to  " + WSConfig.BASE);
            }
        });
    }

    private void checkUnlink() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean doUnlink = pref.getBoolean(UNLINK_HAPPENS, false);
        if (doUnlink) {
            showAlertUnlink();
            // Resetting the flag right after showing the alert makes it appear once for each time
            // the flag is set; commit writes synchronously.
            pref.edit().putBoolean(UNLINK_HAPPENS, false).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // With managed dialogs, onCreateDialog runs only on the first showDialog call, so later
        // openings reuse the same dialog and its EditText with the text left in it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        switch (id) {

            case DIALOG_ENTER_EMAIL:
                dialog.setTitle("Enter your email adress");
                final View dialogEnterEmail = getLayoutInflater().inflate(R.layout.dialog_enter_email, null);
                final EditText editText = (EditText) dialogEnterEmail.findViewById(R.id.email_edit_text);

                dialog.setView(dialogEnterEmail);

                dialog.setNegativeButton("Cancel", null);
                dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The email is passed as typed, without the trimming or EmailValidator
                        // check that handleLoginClick applies.
                        SSOLoginActivity.launch(LoginActivity.this, editText.getText().toString());
                    }
                });

                return dialog.create();


            default:
                return super.onCreateDialog(id);
        }
    }

    public void handleLoginClick(View v) {

        String email = mEmailEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString();

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.activity_login_toast_error_fill_all_fields, Toast.LENGTH_LONG).show();
        } else {
            // Validate the credentials
            if (!EmailValidator.isValid(email)) {
                Toast.makeText(this, R.string.activity_login_toast_error_invalid_email, Toast.LENGTH_LONG).show();
            } else {
                login(email, password);
            }
        }
    }

    public void handleSignUpClick(View v) {
        Intent signUpIntent = new Intent(this, SignUpActivity.class);
        startActivityForResult(signUpIntent, REQUEST_CODE_SIGH_UP);
    }

    public void handleForgotPasswordClick(View v) {
        String url = "https://www.securevault.example/account/password/reset/";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void handleSSOLoginClick (View view) {
        showDialog(DIALOG_ENTER_EMAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from sign-up is handled; a cancelled sign-up leaves the fields
        // untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SIGH_UP:
                    String email = data.getStringExtra("KEY_RESULT_EMAIL");
                    String password = data.getStringExtra("KEY_RESULT_PASSWORD");
                    mEmailEditText.setText(email);
                    mPasswordEditText.setText(password);
                    // Credentials coming back from sign-up are logged in directly, skipping the
                    // checks in handleLoginClick.
                    login(email, password);
                    break;
            }
        }
    }

    private void login(String email, String password) {
        execute(CloudProviderRequestFactory.login(email, password));
        // The progress dialog's cancel listener is onLoginCancel, which is how a user cancel
        // reaches onRequestFinished.
        dialogShowContactingServer("Signing In", false, onLoginCancel);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the dialog is dismissed on pause; the running request carries on.
        dialogDismissContactingServer();
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        L.e(TAG, "RequestConnectionError in Login Activity");
        super.onRequestConnectionError(request, statusCode);
        // Each error callback dismisses the progress dialog after the base class has handled the
        // error.
        super.dialogDismissContactingServer();
    }

    @Override
    public void onRequestDataError(Request request) {
        L.e(TAG, "RequestDataError in Login Activity");
        super.onRequestDataError(request);
        super.dialogDismissContactingServer();
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        L.e(TAG, "RequestFinish in Login Activity");
        // contains is checked first so that requests never flagged fall through to normal
        // handling. A login that completes after the user cancelled unlinks the account instead of
        // storing a token.
        if (request.contains(CANCEL) && request.getBoolean(CANCEL)) {
            L.d(TAG, "unlink");
            AccountUtil.unlink(this);

        } else {
            switch (request.getRequestType()) {
                case CloudProviderRequestFactory.REQUEST_TYPE_LOGIN:
                    // The token is read under the literal key "AssociateOperation.KEY_AUTH_TOKEN".
                    // The "first" flag is set before MainActivity starts, and finish removes the
                    // login screen from the back stack.
                    getLocalStorage().setAuthToken(resultData
                            .getString("AssociateOperation.KEY_AUTH_TOKEN"));
                    Intent intent = new Intent(this, MainActivity.class);
                    getLocalStorage().setBool("first", true);
                    startActivity(intent);
                    finish();
                    break;

            }
        }
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        dialogDismissContactingServer();

        int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE");
        // Only ACCOUNT_NOTFOUND shows a message; any other custom error just closes the progress
        // dialog.
        switch (errorCode) {
            case ErrorCode.ACCOUNT_NOTFOUND:
                dialogShowMessage("Login Error",
                        "Email or password is incorrect.");
                break;
        }
    }

    DialogInterface.OnCancelListener onLoginCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // This flags every request in mRequestList, not only the login request.
            for (Request request : mRequestList) {
                request.put(CANCEL, true);
            }

        }
    };

    private void showAlertUnlink() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert");
        // The text is fixed; nothing in this class counts PIN attempts.
        builder.setMessage("You have 5 failed PIN attempts. For security purposes, your account will now be unlinked.");
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
