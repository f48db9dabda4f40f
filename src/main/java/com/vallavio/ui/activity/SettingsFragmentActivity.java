/*
 * Runs the settings screen. onResume fills the views from the LocalStorage singleton, and the
 * handlers wired in loadViews start unlinking, diagnostic upload, identity selection, the terms
 * page or PIN settings. Identity changes go through SelectIdentityDialog into onSelect. Picking an
 * identity disabled by a time-out opens a prompt whose confirmation reaches onOkay, which either
 * asks for login and password and sends a re-authentication request, or starts SSO login for a
 * result. Both paths end by reopening the picker, from onRequestFinished or from onActivityResult.
 */
package com.vallavio.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.config.ErrorCode;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.Identity;
import com.vallavio.reportsender.NccReportSender;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.dialog.PromptDialogFragment;
import com.vallavio.ui.dialog.SelectIdentityDialog;
import com.vallavio.ui.dialog.VerifyDialog;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CookieCleaner;
import com.vallavio.util.L;

import org.acra.sender.ReportSenderException;

@SuppressWarnings("ucd")
public class SettingsFragmentActivity extends BaseCheckPinDDActivity implements BaseRetainDialog.OnDialogListener {

	public static final String TAG = "SettingsFragmentActivity";
	
	/**
	 * Ids for the activity-managed dialogs built in onCreateDialog and opened with showDialog.
	 * DIALOG_IDENTITY_SELECT is different: it is handed to SelectIdentityDialog and comes back as
	 * the id in onSelect.
	 */
	private static final int DIALOG_UN_LINKING = 1;
	private static final int DIALOG_UPLOAD = 2;
    private static final int DIALOG_UPLOAD_PROMPT = 3;
    private static final int DIALOG_IDENTITY_SELECT = 4;
    /**
     * Request code for the SSO login activity. It has the same value as DIALOG_UPLOAD, but the two
     * are only compared in separate places, onActivityResult and onCreateDialog.
     */
    private static final int REQUEST_SSO_RE_AUTH = 2;
	
	CheckBox mPINCheckBox;
	TextView mEmailTextView;
	TextView mDbxAccountTextView;
	TextView mAppVersionTextView;
    TextView mIdentityTextView;

    /**
     * Ids given to the fragment dialogs created in onSelect and onOkay. onOkay switches on them to
     * tell the re-authentication prompt from the login-and-password dialog.
     */
    private static final int PROMPT_RE_AUTHENTICATE = 1;
    private static final int PROMPT_RE_VERIFY = 2;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		loadViews();
	}

	private void loadViews() {
		mEmailTextView = (TextView) findViewById(R.id.settings_email);
		mDbxAccountTextView = (TextView) findViewById(R.id.settings_dbx_account);
        mAppVersionTextView = (TextView) findViewById(R.id.settings_app_version);
        mIdentityTextView = (TextView) findViewById(R.id.settings_identity);
		mPINCheckBox = (CheckBox) findViewById(R.id.settings_pin_check);
        findViewById(R.id.settings_unlink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUnlink(view);
            }
        });
        findViewById(R.id.settings_identity_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIdentitySelect(view);
            }
        });
        findViewById(R.id.settings_upload_diagnostic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUpload(view);
            }
        });
        findViewById(R.id.settings_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTerms(view);
            }
        });
        findViewById(R.id.settings_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinSettings(view);
            }
        });
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// An id not matched below returns null, so no dialog is built for it.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_UN_LINKING:
			dialog = ProgressDialog.show(this, "Please wait", "Unlinking");
			break;
        case DIALOG_UPLOAD:
            dialog = ProgressDialog.show(this, "Please wait", "Uploading");
            break;
        case DIALOG_UPLOAD_PROMPT:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // OK runs onOK, which starts the upload. Cancel has no listener, so it only closes the
            // prompt.
            builder.setPositiveButton(R.string.ok, onOK);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setTitle(R.string.settings_upload_diagnostic);
            builder.setMessage(R.string.upload_diagnostic_prompt);
            dialog = builder.create();
            break;
		}

		return dialog;
	}

    /**
     * Positive-button listener of the upload prompt. Each tap creates a fresh UploadTask, because
     * an AsyncTask instance can be executed only once.
     */
    DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            UploadTask task = new UploadTask();
            task.execute();
        }
    };

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Only the two request codes below act on the result. Any other code gets just the base
		// class handling from the call above.
		switch (requestCode) {
        case REQUEST_SSO_RE_AUTH:
            // A successful SSO login reopens the identity picker so the user can choose again. A
            // cancelled or failed login does nothing.
            if (RESULT_OK == resultCode) {
                onIdentitySelect(null);
            }
            break;
		case REQUEST_PIN:
			// For REQUEST_PIN, any result other than RESULT_OK closes the app.
			if (RESULT_OK != resultCode) {
				CloseAppActivity.call(this);
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		// The action bar home button closes this screen.
		case android.R.id.home:
			finish();
			res = true;
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();

		LocalStorage store = LocalStorage.getInstance();

		// Values are read again on every resume, so they reflect storage after the user returns
		// from another screen such as PIN settings.
		mEmailTextView.setText(store.getEmail());
		mDbxAccountTextView.setText(store.getDropboxDisplayName());
        mAppVersionTextView.setText(NccApplication.VERSION);
        mPINCheckBox.setChecked(store.isPinEnabled());

        setupCurrentIdentity();
	}

    /**
     * Resolves the stored current identity id. When it matches no identity, the personal identity
     * becomes current and its id is written back to storage, so later reads agree. When neither is
     * found, the label keeps its previous text.
     */
    private void setupCurrentIdentity() {
        LocalStorage store = LocalStorage.getInstance();
        IdentityService identityService = IdentityService.from(this);
        String currentIdentityID = store.getCurrentIdentityID();
        Identity currentIdentity = identityService.getIdentityByID(currentIdentityID);
        if (currentIdentity == null) {      // If not found by id - fall back to the personal identity
            currentIdentity = identityService.getPersonalIdentity();
            if (currentIdentity == null) return;        // Nothing was found
            store.setCurrentIdentity(currentIdentity.getIdentityId());
        }
        mIdentityTextView.setText(currentIdentity.getFriendlyName());
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The view argument is not used, so callers outside a click pass null. The current identity id
	 * goes to the dialog, and the choice returns through onSelect under DIALOG_IDENTITY_SELECT.
	 */
	public void onIdentitySelect(View v) {
        L.d(TAG, "onIdentitySelect");
        SelectIdentityDialog dlg = new SelectIdentityDialog(DIALOG_IDENTITY_SELECT, getString(R.string.dlg_change_identity), null, LocalStorage.getInstance().getCurrentIdentityID());
        dlg.show(getSupportFragmentManager());
    }

	/**
	 * Unlinking runs off the main thread. UnlinkAsyncTask shows progress around the work and then
	 * closes this screen.
	 */
	public void onUnlink(View v) {
		UnlinkAsyncTask task = new UnlinkAsyncTask();
		task.execute();
	}
	
	/**
	 * Only shows the confirmation. The upload itself starts from onOK.
	 */
	public void onUpload(View v) {
        showDialog(DIALOG_UPLOAD_PROMPT);
	}
	
	/**
	 * Opens the privacy terms page in whichever app handles ACTION_VIEW for that web address.
	 */
	public void onTerms(View v) {
		String privacyTerms = "https://www.vendor-site.example/privacy-terms/";

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(privacyTerms));

        startActivity(i);
	}

    public void onPinSettings(View v) {
        Intent intent = new Intent(this, PinSettingsActivity.class);
		startActivity(intent);
    }
	
	/**
	 * Shows the managed progress dialog, then unlinks the account in the background. After that it
	 * clears the cookies stored for WSConfig.BASE, and on the main thread it dismisses the dialog,
	 * shows a toast and finishes the activity.
	 */
	private class UnlinkAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_UN_LINKING);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			L.d(TAG, "unlink");
			AccountUtil.unlink(SettingsFragmentActivity.this);
            // Cookies are cleared after the account is unlinked, in the same background call.
            CookieCleaner.from(SettingsFragmentActivity.this).clearCookieByUrl(WSConfig.BASE);
            return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialog(DIALOG_UN_LINKING);
			Toast.makeText(SettingsFragmentActivity.this, "Unlinked", Toast.LENGTH_SHORT).show();
			finish();
		}

	}

    /**
     * Uploads a diagnostic package through NccReportSender in the background. The result is false
     * only when sendPackage throws ReportSenderException, and it selects the success or the
     * failure toast.
     */
    public class UploadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_UPLOAD);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            NccReportSender reportSender = new NccReportSender(SettingsFragmentActivity.this);
            try {
                reportSender.sendPackage();
            } catch (ReportSenderException e) {
                L.e(TAG, e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            dismissDialog(DIALOG_UPLOAD);
            showCenteredToast(res ? R.string.toast_upload_diagn_success : R.string.toast_upload_diagn_fail);
        }
    }

    /**
     * Confirmation callback from the fragment dialogs. args carries the identity id under "param
     * identity_id" and, from the verify dialog, the entered login and password.
     */
    @Override
    public void onOkay(int id, Bundle args) {
        switch (id) {
            case PROMPT_RE_AUTHENTICATE:
                // The picker is looked up by its tag. When it is not showing, the lookup gives
                // null and nothing is dismissed. dismissAllowingStateLoss avoids an exception if
                // the activity state has already been saved.
                SelectIdentityDialog dlgSelect = (SelectIdentityDialog)getSupportFragmentManager().findFragmentByTag("SelectIdentityDialog");
                if (dlgSelect != null) dlgSelect.dismissAllowingStateLoss();
                String identityID = args.getString("param identity_id");
                Identity identity = IdentityService.from(this).getIdentityByID(identityID);
                // An SSO time-out takes the SSO path. Any other reason, or an id that no longer
                // resolves, asks for login and password. args is forwarded so the identity id
                // travels with it.
                if (identity == null || identity.getDisableReason() != Identity.DISABLE_TIME_OUT_SSO_IDENTITY) {
                    VerifyDialog dlg = VerifyDialog.newInstance(PROMPT_RE_VERIFY, getString(R.string.login_to_ncloud), "", args);
                    dlg.show(getSupportFragmentManager());
                } else {
                    startSSOReAuth(args);
                }
                break;
            case PROMPT_RE_VERIFY:
                // The connecting message is shown before the request built from the entered login
                // and password is sent. Its outcome for REQUEST_RE_AUTHENTICATE is handled in
                // onRequestFinished and onRequestCustomError.
                dialogShowContactingServer(getString(R.string.connecting));
                String login = args.getString("result_login");
                String pass = args.getString("result_password");
                Request reVerifyRequest = CloudProviderRequestFactory.reAuthenticate(login, pass);
                executeWithProgress(reVerifyRequest);
                break;
        }
    }

    /**
     * Reached from onOkay only after the same id resolved to an SSO-timed-out identity. The
     * identity's name goes to the login screen as EXTRA_EMAIL, and the original args travel under
     * "param bundle". The result returns to onActivityResult with REQUEST_SSO_RE_AUTH.
     */
    private void startSSOReAuth(Bundle args) {
    	String identityId = args.getString("param identity_id");
        Identity identity = IdentityService.from(this).getIdentityByID(identityId);
    	Intent intentSSO = new Intent(this, SSOLoginActivity.class);
    	intentSSO.putExtra("param bundle", args);
    	intentSSO.putExtra("EXTRA_EMAIL", identity.getName());
    	startActivityForResult(intentSSO, REQUEST_SSO_RE_AUTH);
	}

    /**
     * Selection callback from the identity picker. value is the chosen identity id. When it is
     * null, the identity id is read from args instead.
     */
    @Override
    public void onSelect(int id, String value, Bundle args) {
        switch (id) {
            case DIALOG_IDENTITY_SELECT: {
                L.d(TAG, "selected : " + value);
                // A null value for an identity disabled by a time-out prompts re-authentication.
                // The company name falls back to a generic string when the organization identity
                // is missing.
                if (value == null) {
                    String identityID = args.getString("param identity_id");
                    Identity disableIdentity = IdentityService.from(this).getIdentityByID(identityID);
                    // Only the two time-out reasons open the prompt; any other disable reason
                    // shows nothing.
                    if (disableIdentity.getDisableReason() == Identity.DISABLE_TIME_OUT_IDENTITY
                            || disableIdentity.getDisableReason() == Identity.DISABLE_TIME_OUT_SSO_IDENTITY) {
                        Identity companyIdentity = IdentityService.from(this).getIdentityByID(disableIdentity.getOrganizationIdentityId());
                        String company = companyIdentity == null ? getString(R.string.company) : companyIdentity.getFriendlyName();
                        String body = getString(R.string.re_authenticate_prompt, company, disableIdentity.getFriendlyName());
                        // args is passed on unchanged, so onOkay receives the same identity id
                        // under "param identity_id".
                        PromptDialogFragment dlg = PromptDialogFragment.newInstance(PROMPT_RE_AUTHENTICATE, getString(R.string.warning), body, args);
                        dlg.show(getSupportFragmentManager());
                    }
                }
                // Only a value that resolves to an identity is made current, both in storage and
                // on the label.
                Identity identity = IdentityService.from(this).getIdentityByID(value);
                if (identity != null) {
                    LocalStorage.getInstance().setCurrentIdentity(identity.getIdentityId());
                    mIdentityTextView.setText(identity.getFriendlyName());
                }
                break;
            }
        }
    }

    @Override
    public void onCancel(int id, Bundle args) {
    }

	/**
	 * Shows a short toast in the middle of the screen rather than at its default position.
	 */
	public void showCenteredToast(int resID) {
		Toast msg = Toast.makeText(this, resID, Toast.LENGTH_SHORT);
		msg.setGravity(Gravity.CENTER, 0, 0);
		msg.show();
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		super.onRequestFinished(request, resultData);
		switch (request.getRequestType()) {
            // A finished re-authentication reopens the identity picker.
            case CloudProviderRequestFactory.REQUEST_RE_AUTHENTICATE:
                onIdentitySelect(null);
                break;
		}
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		// Base handling runs first for every request type. The switch below only adds a specific
		// message.
		super.onRequestCustomError(request, resultData);
		switch (request.getRequestType()) {
            // For authentication and re-authentication, only ACCOUNT_NOTFOUND gets its own
            // message. Other codes get just the base handling.
            case CloudProviderRequestFactory.REQUEST_AUTHENTICATE:
            case CloudProviderRequestFactory.REQUEST_RE_AUTHENTICATE:
                // The error code is read under DataDroid's RequestManager error-code key.
                // Bundle.getInt gives 0 when the key is absent.
                int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE");
                switch (errorCode) {
                    case ErrorCode.ACCOUNT_NOTFOUND:
                        showMessage(getString(R.string.error), getString(R.string.login_pass_incorrect));
                        break;
                }
            	break;
		}
	}
}
