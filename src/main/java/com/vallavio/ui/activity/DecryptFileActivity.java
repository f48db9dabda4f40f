/*
 * Takes a file handed over by another app, either as a viewed URI or as a shared stream, checks
 * that the device is still linked, and then decrypts the file or stores it as an offline file. The
 * decrypt path runs from the PIN result to token validation, then to GetFileTask, which copies the
 * content to a local file and reads its policy comment. Permission checks, an optional login or
 * re-authentication and a decrypt request follow, and the decrypted output is offered for opening
 * or saving. Saving goes through ChooseSaveLocActivity and then either a prepare-upload plus
 * upload, or an upload of the favorite record. Server work is sent as requests and answered in
 * onRequestFinished and the error callbacks, with mMode and the file fields carrying state between
 * them.
 */
package com.vallavio.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.config.ErrorCode;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.operation.cloudprovider.UploadOperation;
import com.vallavio.operation.vallavio.DownEncryptUploadOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.PromptDialogFragment;
import com.vallavio.ui.dialog.VerifyDialog;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import mobi.ixmerio.ui.WaitView;

/**
 * Serves as the link listener for the Dropbox provider and as the listener for its own prompt and
 * verify dialogs. Every dialog result comes back through onOkay or onCancel, keyed by the PROMPT_
 * ids.
 */
public class DecryptFileActivity extends BaseCheckPinDDActivity implements CloudProvider.OnLinkListener,
		BaseRetainDialog.OnDialogListener {
	public static final String TAG = "DecryptFileActivity";
	/**
	 * Request code for SSOLoginActivity. It is separate from the PROMPT_ ids, which are dialog
	 * ids, so equal numbers on the two channels do not clash.
	 */
	private static final int REQUEST_SSO_RE_AUTH = 5;
	/**
	 * Holds the most recent task started by obtainFile. Each call replaces it with a new task.
	 */
	GetFileTask getFileTask;
	/**
	 * DECRYPT is the default. SAVE_OFFLINE_FILE_VIA_SHARE is set only in onResume, when an
	 * ACTION_SEND stream passes the file checks.
	 */
	private enum Mode {
		DECRYPT, SAVE_OFFLINE_FILE_VIA_SHARE
	}
	private Mode mMode = Mode.DECRYPT;

	/**
	 * Name of the local file that content from a non-file URI is copied into before its policy
	 * comment is read.
	 */
	private static final String ATTACHMENT = "attachment.zip";
	/**
	 * Action tags stored in dialog bundles and requests. After re-authentication they decide
	 * whether to decrypt (open) or to store the file offline.
	 */
	private static final String ACTION_OPEN = "action open";
	private static final String ACTION_STORE = "action store";
	/**
	 * Receives progress messages from upload operations through a Messenger and forwards them to
	 * the progress dialog.
	 */
	ProgressHandle mProgressHandler;
	View mWaitLayout;
	View mOpenSaveLayout;
	WaitView mWaitView;
	/**
	 * Set when a file is obtained. REQUEST_PIN handling starts token validation only while this is
	 * null, so an activity restored with a file already in hand does not fetch it again.
	 */
	File mEncryptedFile;
	/**
	 * Path of the decrypted output. clearTempFiles deletes it, and the SAVE_OFFLINE branch of
	 * storeOffline uploads it.
	 */
	File mDecryptedFile;

	/**
	 * The shared file chosen in onResume. Save and storeOffline use it instead of a decrypted file
	 * while mMode is SAVE_OFFLINE_FILE_VIA_SHARE.
	 */
	private File mFileToSaveOffline;

	private static final String ENCRYPTED_FILE_PATH = "encrypted file path";
	private static final String DECRYPTED_FILE_PATH = "decrypted file path";

	/**
	 * Request code for ChooseSaveLocActivity. Its result carries the target location, folder, name
	 * and URI for uploadFile.
	 */
	private static final int CHOOSE_SAVE_LOC_ACTIVITY = 1;

	/**
	 * Dialog id for the FileProgressDialog. Lookups find that dialog by its tag, not by this id.
	 */
	private static final int PROGRESS_DOWNLOAD = 7;
	private static final int PROMPT_REQUEST_KEY = 1;
	private static final int PROMPT_RE_AUTHENTICATE = 2;
	private static final int PROMPT_VERIFY_DIALOG = 3;
	private static final int PROMPT_RE_VERIFY = 4;
	View noInternetBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d(TAG, "onCreate");
		setContentView(R.layout.decrypt_activity);
		mWaitView = (WaitView) findViewById(R.id.wait_view);
		// The spinner runs until showOpenSaveDialog stops it, or until startWaiting shows it
		// again.
		mWaitView.startWaiting();
		mWaitLayout = findViewById(R.id.wait_layout);
		mOpenSaveLayout = findViewById(R.id.save_open_layout);
		// The open and save buttons stay hidden until a decrypted or shared file is ready.
		mOpenSaveLayout.setVisibility(View.INVISIBLE);
		bindData();
		L.d(TAG, "onCreate task id :" + getTaskId());
		noInternetBar = findViewById(R.id.no_internet_layout_banner);
		// Created after bindData. Upload requests built later wrap this handler in a Messenger, so
		// it must exist before any save starts.
		mProgressHandler = new ProgressHandle(this);
	}

	private void unlinkCloud() {
		if (mCloudProvider != null) {
			mCloudProvider.unlink();
		}
	}

	/**
	 * @return true if checks was passed 
	 * 		   false if device should be re-linked
	 */
	private boolean isDeviceLinked() {
		// The checks run in order: key storage, then secure local storage, then the auth token.
		// The first failure returns false, and onResume then unlinks the cloud and shows an error
		// that finishes the activity.
		if (!KeyStorage.getInstance().load(this)) {
			L.d(TAG, "cant load KeyStorage ");
			return false;
		}
		
		if (!LocalStorage.getInstance().loadSecure()) {
			L.d(TAG, "cant load secret");
			return false;
		}
		
		String authToken = getLocalStorage().getAuthToken();
		L.d(TAG,"auth token empty :"+CommonUtil.isEmpty(authToken));
		if (!CommonUtil.isEmpty(authToken)) {
			// A token with an unlinked provider resets the Dropbox singleton so that getInstance
			// builds a fresh provider. The method still returns true, because the token alone
			// counts as linked.
			if (!mCloudProvider.isLinked()){
				DropboxCloudProvider.clearInstance();
				mCloudProvider = DropboxCloudProvider.getInstance(this);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restored paths are kept only if the file still exists on disk. Otherwise the field stays
		// null, and the REQUEST_PIN path fetches the file again.
		if (savedInstanceState.containsKey(ENCRYPTED_FILE_PATH)) {
			mEncryptedFile = new File(savedInstanceState.getString(ENCRYPTED_FILE_PATH));
			if (!mEncryptedFile.exists()) {
				mEncryptedFile = null;
			}
		}
		if (savedInstanceState.containsKey(DECRYPTED_FILE_PATH)) {
			mDecryptedFile = new File(savedInstanceState.getString(DECRYPTED_FILE_PATH));
			if (!mDecryptedFile.exists()) {
				mDecryptedFile = null;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only paths are saved, so onRestoreInstanceState rebuilds the File objects and drops any
		// that have been deleted meanwhile.
		if (mEncryptedFile != null) {
			outState.putString(ENCRYPTED_FILE_PATH, mEncryptedFile.getPath());
		}
		if (mDecryptedFile != null) {
			outState.putString(DECRYPTED_FILE_PATH, mDecryptedFile.getPath());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		L.d(TAG, "onNewIntent");
		super.setIntent(intent);
		// Clears both files so that the next PIN result starts validation again for the new
		// intent's data.
		mEncryptedFile = mDecryptedFile = null;
	}

	private void bindData() {
		FileUtil.initialize(this);
		// The provider and link listener are set before onResume, which calls
		// mCloudProvider.onResume and isDeviceLinked on this instance.
		mCloudProvider = DropboxCloudProvider.getInstance(this);
		mCloudProvider.setOnLinkListener(this);
	}

	@Override
	protected void onResume() {
		L.d(TAG, "onResume");
		mCloudProvider.onResume();
		if (!isDeviceLinked()) {
			unlinkCloud();
			showMessage(getString(R.string.error),
					getString(R.string.error_device_unlinked));
			// TODO: Find correct way to do this
			super.onResume();
		} else {
			L.d(TAG, "file URI: " + getIntent().getData());
			// A shared stream must be a file that exists, is writable and lies outside the app's
			// data directory. Any other ACTION_SEND, or a VIEW intent without data, ends in
			// incorrectIntent. A VIEW intent with data waits for the PIN result before anything is
			// fetched.
			if (!TextUtils.isEmpty(getIntent().getAction())
					&& getIntent().getAction().equals(Intent.ACTION_SEND)) {
				Uri uri = getIntent().getParcelableExtra(
						Intent.EXTRA_STREAM);

				L.d(TAG, "ACTION_SEND: " + uri);
				if (uri == null) {
					incorrectIntent();
					super.onResume();
					return;
				}

				// uri.getPath is read as a local file path. A content URI path usually names no
				// real file, so it fails the exists check and the intent is rejected.
				File file = new File(uri.getPath());
				if (!file.exists() || !file.canWrite() || isInAppDataDir(file)) {
					L.d(TAG, "can't read file");
					incorrectIntent();
					super.onResume();
					return;
				}
				mFileToSaveOffline = file;
				mMode = Mode.SAVE_OFFLINE_FILE_VIA_SHARE;
				showOpenSaveDialog(file.getAbsolutePath());
			} else if (getIntent().getData() == null) {
				incorrectIntent();
			}
			super.onResume();
		}
	}

	private void incorrectIntent() {
		// Finishes at once. Callers return right after it, so no open/save screen is shown.
		Log.e(TAG, "URI not found");
		super.onResume();
		finish();
	}

	private boolean isInAppDataDir(File file) {
		try {
			// Canonical paths resolve symlinks and ".." segments before the prefix test. Adding
			// the separator keeps a sibling such as /data/data/app2/x from matching the data dir
			// /data/data/app.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			L.e(TAG, e);
			// A path that cannot be resolved counts as inside the data dir, so onResume rejects
			// the file.
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d(TAG, "onActivityResult code" + requestCode + "  res " + resultCode
				+ "  " + data);
		switch (requestCode) {
		case CHOOSE_SAVE_LOC_ACTIVITY:
			if (resultCode == RESULT_OK) {
				final int locationID = data.getIntExtra("param location", 0);
				final String fileName = data.getStringExtra("param file name");
				final CloudFile folder = data.getParcelableExtra("param folder");
				final Uri uri = data.getParcelableExtra("param uri");
				final CloudFile file = data.getParcelableExtra("param file");
				// Defers the upload to a later main-thread message, so it runs after
				// onActivityResult has returned.
				mWaitView.post(new Runnable() {
					
					@Override
					public void run() {
						uploadFile(folder, fileName, locationID, uri.getPath(), file);
						
					}
				});
			}
			break;
		case REQUEST_PIN:
			// Without a confirmed PIN the app is closed. With one, only the decrypt mode starts
			// work, and only when no file has been obtained yet; the share mode already showed its
			// buttons in onResume.
			if (RESULT_OK != resultCode) {
				CloseAppActivity.call(this);
				finish();
			} else {
				if (mMode == Mode.DECRYPT && mEncryptedFile == null) {
					sendValidateToken();
				}
			}
			break;

		// Returns from SSOLoginActivity with the bundle built by showReAuthenticateMessage. Its
		// "param action" chooses between storing and decrypting.
		case REQUEST_SSO_RE_AUTH:
			if (RESULT_OK != resultCode) {
				CloseAppActivity.call(this);
				finish();
			} else if (ACTION_STORE.equals(data.getBundleExtra("param bundle").getString("param action"))) {
				// As onReAuthenticate does after the password: the file goes to the offline file.
				Bundle store = data.getBundleExtra("param bundle");
				storeOffline(store.getString("param path"), store.getString("param comment"));
			} else {
				// Sends the decrypt request directly with a freshly cleared cache folder, the same
				// request that decrypt builds for files that are not TOP sensitivity.
				Request r = CloudProviderRequestFactory.decrypt(data.getBundleExtra("param bundle").getString("param path"), null); 
				File cacheDir = getExternalCacheDir();
				FileUtil.clearDir(cacheDir);
				r.put("cache folder", cacheDir.getPath());
				execute(r);
			}
			break;
		}
	}

	private void uploadFile(CloudFile cloudFolder, String fileName,
			int locationID, String localPath, CloudFile cloudFile) {
		// locationID is the string resource id of the chosen location. Any other value does
		// nothing, and the wait view stays up.
		switch (locationID) {
		case R.string.dropbox_location:
			// The target cloud path is the folder path plus the chosen name.
			// REQUEST_PREPARE_UPLOAD handling later may append .zip and then starts the real
			// upload.
			String filePath = FileUtil.appendToPath(cloudFolder.getPath(), fileName);
			Request r = CloudProviderRequestFactory.prepareUpload(new CloudFile(filePath),
					cloudFolder);
			r.put("param path", localPath);
			executeWithProgress(r);
			startWaiting();
			break;
		case R.string.offline_files_location:
			// save file to favorite file
			try {
				// Reads the policy comment from the local favorite copy. checkPermissions runs
				// with online true, so a timed-out identity prompts for re-authentication tagged
				// ACTION_STORE instead of uploading now.
				File favFile = FileUtil.getFavoriteFile(this, cloudFile.getPath(), cloudFile.getCloudProvider());
				String comment = NccClientAndroid.getFileComment(favFile.getPath());
				if (checkPermissions(cloudFile.getPath(), comment, true, ACTION_STORE)) {
					uploadFavFile(fileName, localPath, cloudFile, comment);
				}
			} catch (IOException e) {
				L.e(TAG, e);
			}
			break;
		}
	}

	private void uploadFavFile(String fileName, String localPath, CloudFile cloudFile, String comment) throws IOException {
		// The "need upload" marker on the saved record is what onRequestConnectionError checks to
		// pick the no-internet-upload message. The record is saved before the request, so the
		// marker persists if the upload does not finish.
		cloudFile.setLocalRevision("need upload");
		cloudFile.offlineRevision = cloudFile.getHash();
		CloudFileService.from(this).save(cloudFile);
		showProgressDialog(getString(R.string.uploading), cloudFile.getFriendlyName());
		FolderPolicy policy = FolderPolicy.fromComment(comment);
		CloudFile dstFolder = cloudFile.getParent(this);
		// The upload goes to the favorite's parent folder, reporting progress through
		// mProgressHandler. The policy XML is empty when the comment does not parse into a
		// FolderPolicy.
		Request r = CloudProviderRequestFactory.uploadLocalFile(localPath, dstFolder, cloudFile, new Messenger(mProgressHandler), policy==null?"":policy.toXml());
		executeWithProgress(r);
	}

	private void showOpenSaveDialog(final String path) {
		mWaitView.stopWaiting();
		mWaitLayout.setVisibility(View.GONE);
		mOpenSaveLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.open_file_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Both modes open the given path. In share mode that is the shared file
						// itself, since onResume passes its absolute path.
						switch (mMode) {
						case SAVE_OFFLINE_FILE_VIA_SHARE:
						case DECRYPT:
							sendFileOpenIntent(new File(path));
							startWaiting();
							break;
						}
					}
				});
		findViewById(R.id.save_file_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						switch (mMode) {
						case DECRYPT:
							startSave(path);
							break;
						case SAVE_OFFLINE_FILE_VIA_SHARE:
							startSave(mFileToSaveOffline.getAbsolutePath());
							break;
						}
					}
				});
	}

	private void startSave(String path) {
		Intent intent = new Intent(DecryptFileActivity.this,
				ChooseSaveLocActivity.class);
		// The file URI is handed to ChooseSaveLocActivity. Its result returns as
		// CHOOSE_SAVE_LOC_ACTIVITY with "param uri", whose path becomes the local upload source.
		Uri uri = Uri.fromFile(new File(path));
		intent.setData(uri);
		startActivityForResult(intent, CHOOSE_SAVE_LOC_ACTIVITY);
	}

	private void startWaiting() {
		mOpenSaveLayout.setVisibility(View.INVISIBLE);
		mWaitLayout.setVisibility(View.VISIBLE);
		mWaitView.startWaiting();
	}

	private void stopWaiting() {
		mWaitView.stopWaiting();
		mWaitLayout.setVisibility(View.INVISIBLE);
	}

	private void onObtainFile(CloudFile cloudFile, boolean online) {
		L.d(TAG, "obtain file :" + cloudFile);
		// The policy comment was read from the file by GetFileTask. An empty comment means the
		// file is not treated as encrypted, and an error that finishes the activity is shown.
		String comment = cloudFile.getProperties().getPolicy();
		mEncryptedFile = cloudFile.getFile();
		if (TextUtils.isEmpty(comment)) {
			showMessage(getString(R.string.error), getString(R.string.error_file_not_encrypted));
		} else {
			if (checkPermissions(cloudFile.getPath(), comment, online, ACTION_OPEN)) {
				decrypt(cloudFile.getPath(), comment);
			}
		}

	}

	/**
	 * Returns true unless a recovery key named in the comment belongs to an identity with an empty
	 * account name whose linked corporate identity is disabled, or, for ACTION_OPEN only, one with
	 * the secure view policy on. In each false case a message or prompt has already been shown. A
	 * comment yielding no keys returns true.
	 */
	private boolean checkPermissions(String filePath, String comment, boolean online, String actionView) {
		List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
		FolderPolicy.getTargetKeyID(comment, recoveryKeys);
		IdentityService identityService = IdentityService.from(this);
		// for each key
		for (NccKey k : recoveryKeys) {
			Identity identity = identityService.getIdentityByRecoveryKey(k.ID);
			if (identity != null && CommonUtil.isEmpty(identity.getAccountName())) {
				// check associated comp identity if enable to action
				Identity compIdentity = identityService.getIdentityByCorporateID(identity.getIdentityId());
				if (compIdentity != null && !compIdentity.isEnable()) {
					// A timeout disable can be cleared. Online, the user is prompted to
					// re-authenticate, and the prompt's bundle resumes the open or store. Offline,
					// only the disable message is shown. Any other disable reason gives a
					// cannot-open message.
					if (compIdentity.getDisableReason() == Identity.DISABLE_TIME_OUT_IDENTITY 
							|| compIdentity.getDisableReason() == Identity.DISABLE_TIME_OUT_SSO_IDENTITY) {
						if (online) {
							showReAuthenticateMessage(filePath, comment, actionView, identity.getFriendlyName(), compIdentity, actionView);
						} else {
							showMessage(getString(R.string.error), getString(R.string.disable_identity_message, getString(R.string.identity), compIdentity.getFriendlyName()));
						}
					} else {
						showMessage(getString(R.string.error), getString(R.string.cantopen_file, compIdentity.getRecoveryKeyLabel()));
					} 
					return false;
				}
				// for ACTION_OPEN do not proceed if the secure view policy is enabled
				if (ACTION_OPEN.equals(actionView)) {
					if (DaoPolicyService.getInstance(this).isWebKitPolicyEnabled(identity.getIdentityId())) {
						showMessage(getString(R.string.error), getString(R.string.secure_view_policy, identity.getFriendlyName()));
						return false;
					}
				}
			}
		}
		return true;
	}

	private void showReAuthenticateMessage(String filePath, String comment, String actionView, String identityFriendlyName,
			Identity compIdentity, String action) {
		// These keys must match what onOkay, startSSOReAuth and onActivityResult read back: path,
		// action, comment and the corporate identity id.
		Bundle bundle = new Bundle();
		bundle.putString("param path", filePath);
		bundle.putString("param action", action);
		bundle.putString("param comment", comment);
		bundle.putString("param identity_id", compIdentity.getIdentityId());
		PromptDialogFragment dlg = PromptDialogFragment.newInstance(PROMPT_RE_AUTHENTICATE, getString(R.string.error), 
				getString(R.string.re_authenticate_prompt, identityFriendlyName, compIdentity.getFriendlyName()), bundle);
		dlg.show(getSupportFragmentManager());
	}

	private void decrypt(String path, String comment) {
		// TOP sensitivity asks for a login first. The VerifyDialog result goes to onOkay as
		// PROMPT_VERIFY_DIALOG, then to an authenticate request, and then onLoginVerified starts
		// the decrypt.
		if (Properties.Sensitivity.TOP == Properties.getSensitivityFromComment(comment)) {
			Bundle bundle = new Bundle();
			bundle.putString("local path to file", path);
			bundle.putParcelable("cloud file", null);
			VerifyDialog dlg = VerifyDialog.newInstance(PROMPT_VERIFY_DIALOG, getString(R.string.login_to_ncloud), "", bundle);
			dlg.show(getSupportFragmentManager());
		} else {
			Request r = CloudProviderRequestFactory.decrypt(path, null );
			File localCacheDir = getExternalCacheDir();
			// The external cache dir is emptied before each decrypt and given as the output
			// folder, so only the latest decrypted output is kept there.
			FileUtil.clearDir(localCacheDir);
			r.put("cache folder", localCacheDir.getPath());
			execute(r);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCloudProvider.onPause();
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		L.d(TAG, "onRequestFinished:" + request.getRequestType() + " data :" + resultData);
		// A finished internet request means the connection is back, so the banner shown by
		// onRequestConnectionError is hidden.
		if ((noInternetBar.getVisibility() == View.VISIBLE) && CloudProviderRequestFactory.isInternetRequest(request.getRequestType())) {
			noInternetBar.setVisibility(View.INVISIBLE);
		}
		
		super.onRequestFinished(request, resultData);
		switch (request.getRequestType()) {

		case CloudProviderRequestFactory.REQUEST_AUTHENTICATE:
			onLoginVerified (request, resultData);
			break;
		case CloudProviderRequestFactory.REQUEST_RE_AUTHENTICATE:
			onReAuthenticate(request, resultData);
			break;
		case CloudProviderRequestFactory.REQUEST_DECRYPT:
			// The key "request key id " (with its trailing space) is present when the decrypt
			// could not proceed without a key. The user is then offered to request it, and the
			// confirmation reaches onOkay as PROMPT_REQUEST_KEY.
			if (resultData.containsKey("request key id ")) {
				showRequestKeyDialog(resultData);
			} else {
				String comment = resultData.getString("comment");
				String path = resultData.getString("local path to decrypt file");
				L.d(TAG, "decrypt file :" + path);
				// Kept so that clearTempFiles can delete the plaintext after an upload, and so
				// that storeOffline can upload it.
				mDecryptedFile = new File(path);
				showOpenSaveDialog(path);
			}
			break;
		case CloudProviderRequestFactory.REQUEST_TYPE_VALIDATE_TOKEN:
			obtainFile(true);
			break;
		case CloudProviderRequestFactory.REQUEST_TYPE_UPLOAD:
			// Copies policy, parsed properties and hash from the uploaded file onto the stored
			// favorite record. Setting the local revision to the hash replaces the "need upload"
			// marker set by uploadFavFile.
			CloudFile cloudFile = resultData.getParcelable("uploaded file");
			// update favorite file
			CloudFile favFile = CloudFileService.from(this).findFileByPath(cloudFile.getPath()); 
			favFile.getProperties().setPolicy(cloudFile.getProperties().getPolicy());
			favFile.getProperties().parseFromPolicy();
			favFile.setLocalRevision(cloudFile.getHash());
			favFile.setHash(cloudFile.getHash());
			CloudFileService.from(this).save(favFile);
			// continues with the finished upload handling below
		case CloudProviderRequestFactory.REQUEST_ENCRYPT_CLOUD_FILE:
			showCentreToast(R.string.fileuploaded);
			clearTempFiles();
			finish();
			break;
		case CloudProviderRequestFactory.REQUEST_PREPARE_UPLOAD:
			final CloudFile file = request.getParcelable("PrepareUploadOperation/param file");
			CloudFile folder = request.getParcelable("PrepareUploadOperation/param folder");
			final String localPath = request.getString("param path");
			final String policy = resultData.getString("policy");
			// With a non-empty policy, a name not already ending in two extensions with .zip last
			// gets .zip appended. For example, "report.pdf" becomes "report.pdf.zip" and
			// "report.pdf.zip" is kept, while "archive.zip" becomes "archive.zip.zip" because the
			// pattern needs a dot before the extension.
			if (CommonUtil.isNotEmpty(policy) && !file.getName().matches(".+\\.[a-z_0-9_A-Z]+\\.zip")) {
				file.setPath(file.getPath() + ".zip");
			}
			copyFile(file,folder, policy, localPath);
			break;
		case CloudProviderRequestFactory.REQUEST_REQUEST_KEY:
			// The outcome of a key request is shown as a short toast, and the activity then
			// finishes either way.
			boolean res = resultData.getBoolean("result success");
			Toast.makeText(this, res ? R.string.request_sent : R.string.request_failed, Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
	}

	private void clearTempFiles() {
		dissmisProgessDialog();
		// Removes the decrypted plaintext and everything in the external cache dir, including the
		// output folder used by decrypt requests.
		if (mDecryptedFile != null && mDecryptedFile.exists()) {
			L.d(TAG, "delete decrypted file :" + mDecryptedFile);
			mDecryptedFile.delete();
		}
		FileUtil.clearDir(getExternalCacheDir());
	}

	private void dissmisProgessDialog() {
		L.d(DownloadFileOperation.TAG, "dissmisProgessDialog");
		FileProgressDialog dlg = (FileProgressDialog) getSupportFragmentManager().findFragmentByTag("FileProgressDialog");
		if (dlg != null) {
			// Dismissing with state loss allowed lets this run from request callbacks that arrive
			// after onSaveInstanceState.
			dlg.dismissAllowingStateLoss();
		}
	}

	private void copyFile(CloudFile file, CloudFile moveToFolder, String policy, String localPath) {
		Messenger progressCallBack = new Messenger(mProgressHandler);
		// The same uploadLocalFile request used for favorites, here given the policy string
		// returned by prepare-upload. Progress goes to mProgressHandler, which maps upload
		// percentages into the 60–100 range.
		Request downEncrUpRequest = CloudProviderRequestFactory.uploadLocalFile(localPath, moveToFolder, file, progressCallBack, policy);
		super.executeWithProgress(downEncrUpRequest);
		executeWithProgress(downEncrUpRequest);
		showProgressDialog(getString(R.string.uploading), file.getFriendlyName());
		setProgress(0);
	}

	private void showProgressDialog(String title, String message) {
		// Nothing is shown while the activity is paused. An existing dialog found by tag is
		// retitled instead of stacked, so upload and decrypt phases share one dialog.
		if (!pause) {
			FileProgressDialog dlg = (FileProgressDialog) getSupportFragmentManager().findFragmentByTag("FileProgressDialog");
			if (dlg == null) {
				L.d("FileProgressDialog", "showProgressDialog create" + dlg);
				dlg = FileProgressDialog.newInstance(PROGRESS_DOWNLOAD, title, message, null);
				dlg.show(getSupportFragmentManager());
			} else {
				L.d("FileProgressDialog", "showProgressDialog exists");
				dlg.setMessage(message);
				dlg.setTitle(title);
			}
		}
	}

	private void obtainFile(boolean online) {
		getFileTask = new GetFileTask();
		// Runs GetFileTask on the intent's data URI. The task always passes online as true to
		// onObtainFile.
		getFileTask.execute(new Uri[] { getIntent().getData() });
	}

	private void onReAuthenticate(Request request, Bundle resBundle) {
		// A request without "param action" is treated as ACTION_OPEN. Only the path and comment
		// stored on the request by onOkay are used, not the result bundle.
		String action = ACTION_OPEN;
		if (request.contains("param action")) {
			action = request.getString("param action");
		}
		if (ACTION_OPEN.equals(action)) {
			String comment = request.getString("param comment");
			String path = request.getString("param path");
			decrypt(path, comment);
		}
		if (ACTION_STORE.equals(action)) {
			storeOffline(request.getString("param path"), request.getString("param comment"));
		}
	}

	private void storeOffline(String path, String comment) {
		// Looks up the favorite record by cloud path, then uploads the chosen local file into it,
		// which sets the "need upload" marker.
		CloudFile cloudFile = CloudFileService.from(this).findFileByPath(path);
		// A file shared in from another app is stored as it is; an opened one, decrypted.
		File stored = mMode == Mode.SAVE_OFFLINE_FILE_VIA_SHARE ? mFileToSaveOffline : mDecryptedFile;
		try {
			uploadFavFile(stored.getName(), stored.getPath(), cloudFile, comment);
		} catch (IOException e) {
			L.e(TAG, e);
		}
	}

	private void onLoginVerified(Request request, Bundle resBundle) {
		if (resBundle.getBoolean("AuthenticateOperation/result validated")) {
			Bundle bundle = request.getBundle("param bundle");
			// The bundle is the one given to VerifyDialog in decrypt. "for mail" is absent there,
			// so Bundle's default false applies, and "cloud file" is null.
			boolean forMail = bundle.getBoolean("for mail");
			CloudFile cloudFile = bundle.getParcelable("cloud file");
			String path = bundle.getString("local path to file");
			Request r = CloudProviderRequestFactory.decrypt(path, cloudFile, forMail );
			File localCacheDir = getExternalCacheDir();
			FileUtil.clearDir(localCacheDir);
			r.put("cache folder", localCacheDir.getPath());
			executeWithProgress(r);
		} else {
			showMessage(getString(R.string.error), getString(R.string.login_pass_incorrect));
		}
	}

	@Override
	public void showMessage(String title, String message) {
		// Every message dialog is non-cancelable and finishes the activity on OK, so each error or
		// warning shown here ends the flow.
		MessageDialogFragment dlg = new MessageDialogFragment(title, message, finishActivity);
		dlg.setCancelable(false);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(dlg, "MessageDialogFragment");
		// Committing with state loss allowed lets messages be shown from request callbacks
		// arriving after the activity's state was saved.
		ft.commitAllowingStateLoss();
	}

	DialogInterface.OnClickListener finishActivity = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	
	private void showRequestKeyDialog(Bundle data) {
		// The friendly name of the missing key goes into the prompt, and the whole result bundle
		// is passed along so onOkay can read the key id.
		String message = getString(R.string.key_request_key, data.getString("request friendly name"));
		PromptDialogFragment dlg = PromptDialogFragment.newInstance(PROMPT_REQUEST_KEY, getString(R.string.error), message, data);
		dlg.show(getSupportFragmentManager());
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		super.onRequestCustomError (request, resultData);
		dissmisProgessDialog();
		// Missing codes read as 0. The progress dialog is dismissed before any message, so the
		// message is not hidden behind it.
		int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);
		L.d(TAG, "onRequestCustomError :"+errorCode+" type:"+request.getRequestType());
		switch (request.getRequestType()) {

		case CloudProviderRequestFactory.REQUEST_DECRYPT:
		case CloudProviderRequestFactory.REQUEST_TYPE_GET_KEY:
			if (errorCode == NccRequestException.FORBIDDEN_ERROR_CODE) {
				int subCode = resultData.getInt("error sub code", 0);
				// Sub code 101 selects the device-not-compatible message. Any other forbidden sub
				// code gives the generic forbidden message.
				if (subCode == 101) {
					showMessage(getString(R.string.error), getString(R.string.device_not_compatible));
				} else {
					showMessage(getString(R.string.error), getString(R.string.error_forbidden));
				}
			} else {
				showMessage(getString(R.string.error), getString(R.string.decrypt_failed));
			}
			break;
		case CloudProviderRequestFactory.REQUEST_RE_AUTHENTICATE:
		case CloudProviderRequestFactory.REQUEST_AUTHENTICATE:
			errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE");
			// Only ACCOUNT_NOTFOUND shows a message. Other authentication error codes leave the
			// screen as it is.
			switch (errorCode) {
			case ErrorCode.ACCOUNT_NOTFOUND:
				showMessage(getString(R.string.error), getString(R.string.login_pass_incorrect));
				break;
			}
			break;
			
		case CloudProviderRequestFactory.REQUEST_TYPE_VALIDATE_TOKEN:
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case CloudProviderRequestFactory.REQUEST_REQUEST_KEY:
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case CloudProviderRequestFactory.REQUEST_ENCRYPT_CLOUD_FILE:
			// Cancellations and download failures only toast and leave the activity open. A
			// missing key or folder ownership error shows a message that finishes it.
			switch (errorCode) {
			case NccRequestException.ENCRYPTION_CANCELLED:
				showCentreToast(R.string.encrypt_canceled);
				break;
			case NccRequestException.UPLOAD_CANCELLED:
				showCentreToast(R.string.upload_canceled);
				break;
			case NccRequestException.DOWNLOAD_FALED:
				showCentreToast(R.string.download_failed);
				break;
			case NccRequestException.DOWNLOAD_CANCELED:
				showCentreToast(R.string.download_canceled);
				break;
			case NccRequestException.ENCRYPTION_KEY_NOT_FOUND:
			case NccRequestException.NOT_OWNER_OF_FOLDER:
				showMessage(getString(R.string.error), getString(R.string.error_forbidden_folder));
				break;
			}
			break;
		default:
			showMessage(getString(R.string.error), getString(R.string.unknown_error));
			break;
		}
	}

	@Override
	public void onRequestDataError(Request request) {
		showMessage(getString(R.string.error), getString(R.string.unknown_error));
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		super.requestFinished(request);
		L.d(TAG, "onRequestConnectionError  type:"+request.getRequestType());
		
		try {
			// Identities that have timed out take priority: a warning naming them is shown and the
			// method returns before the per-request handling and the banner. Failure of this check
			// unlinks the account and goes to login.
			List<String> showErrorIdentityList = IdentityService.from(this).checkIdentityTimeOut();
			if (showErrorIdentityList.size() > 0) {
				String identities = getString(showErrorIdentityList.size() == 1 ? R.string.identity : R.string.identities);
				StringBuilder builder = new StringBuilder();
				for (String s : showErrorIdentityList) {
					// Each name is quoted and followed by a comma, and the last comma is removed.
					// For example, ["A","B"] becomes "A","B".
					builder.append("\"").append(s).append("\",");
				}
				builder.deleteCharAt(builder.length() - 1);
				showMessage(getString(R.string.warning), getString(R.string.disable_identity_message, identities, builder.toString()));
				return;
			}
		} catch (IllegalAccessException e) {
			L.e(TAG, e);
			unlink();
		}
		
		switch (request.getRequestType()) {
		case CloudProviderRequestFactory.REQUEST_TYPE_VALIDATE_TOKEN:
			// Without a connection, the file is still fetched locally after token validation
			// fails.
			obtainFile(false);
			break;
		case CloudProviderRequestFactory.REQUEST_TYPE_UPLOAD:
			clearTempFiles();
			showMessage(getString(R.string.error), getString(R.string.no_internet_upload));
			break;
		case CloudProviderRequestFactory.REQUEST_ENCRYPT_CLOUD_FILE:
			CloudFile cloudFile = request.getParcelable("from");
			// The "need upload" revision marks an upload started by uploadFavFile, so the message
			// says the upload needs a connection.
			if ("need upload".equals(cloudFile.getLocalRevision())) {
				showMessage(getString(R.string.error), getString(R.string.no_internet_upload));
			} else {
				showMessage(getString(R.string.error), getString(R.string.no_internet));	
			}
			clearTempFiles();
			break;
		case CloudProviderRequestFactory.REQUEST_PREPARE_UPLOAD:
			clearTempFiles();
			showMessage(getString(R.string.error), getString(R.string.no_internet));
			break;
		}
		// Reached for every request type not answered by the timed-out identity warning, including
		// types without a case above.
		noInternetBar.setVisibility(View.VISIBLE);
	}

	private void unlink() {
		// Pending requests are dropped and the listener removed, so no further request callbacks
		// reach this activity before it finishes.
		mRequestList.clear();
		mRequestManager.removeRequestListener(this);
		AccountUtil.unlink(getApplicationContext());
		setTitle(R.string.app_name);
		setSupportProgressBarIndeterminateVisibility(false);
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	private void sendFileOpenIntent(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The MIME type is derived from the file name. NEW_TASK starts the viewer outside this
		// activity's task.
		intent.setDataAndType(Uri.fromFile(file),
				FileUtil.getFileMimeType(file.getName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> listResolve = getPackageManager()
				.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		// Asks the package manager first and finishes only after a viewer actually starts. Both
		// the no-handler case and ActivityNotFoundException leave a message that finishes the
		// activity.
		if (listResolve.size() == 0) {
			L.e(TAG, "App not found to open this file: " + file.getName());
			showMessage(getString(R.string.error), "App not found to open this file: " +file.getName());
		} else {
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				L.e(TAG, e);
				showMessage(getString(R.string.error), "App not found to open this file: " + file.getName());
				return;
			}
			finish();
		}
	}

	private void requetGetKey(final String key, final File file) {
		// Posted to the UI thread so it can be called from a background thread. The get-key
		// request uses the file's local path.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Request r = CloudProviderRequestFactory.getKey(key, file.getPath(),
							false);
				executeWithProgress(r);
				L.d(TAG, "sended request");
			}
		});

	}

	private void sendValidateToken() {
		executeWithProgress(CloudProviderRequestFactory.validateToken());
	}

	private void showToast(final String msg) {
		// Posts the toast to the UI thread, so it can be called from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(DecryptFileActivity.this, msg,
						Toast.LENGTH_LONG).show();
			}
		});
	}

public static class UploadHandler extends Handler {
		
		/**
		 * The soft reference lets the activity be collected while messages are pending. Messages
		 * arriving after that are dropped.
		 */
		SoftReference<DecryptFileActivity> activityRef;
		public UploadHandler (DecryptFileActivity activity) {
			activityRef = new SoftReference<DecryptFileActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Only COMMAND_PROGRESS_UPDATE is handled, and arg1 is passed through unscaled.
			DecryptFileActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case UploadOperation.COMMAND_PROGRESS_UPDATE:
					activity.setFileProgress(msg.arg1);
					break;
				}
			}
		}
	}

	public static class ProgressHandle extends Handler {
		SoftReference<DecryptFileActivity> activityRef;
		public ProgressHandle(DecryptFileActivity activity) {
			activityRef = new SoftReference<DecryptFileActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DecryptFileActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case DownEncryptUploadOperation.COMMAND_PROGRESS:
					activity.setFileProgress(msg.arg1);
					break;

				case UploadOperation.COMMAND_PROGRESS_UPDATE:
					// Upload percent arg1 maps into 60–100 with truncation. For example, arg1 50
					// gives 60 + 20 = 80, and arg1 33 gives 60 + (int) 13.2 = 73.
					float uploadProgressInPerc = (float)msg.arg1 / 100;
					int uploadOverallProgress = 60 + (int) (40 * uploadProgressInPerc);
					activity.setFileProgress(uploadOverallProgress);
					break;

				case DownloadFileOperation.COMMAND_DOWNLOAD_ON_PROGRESS:
					// Download percent arg1 maps into 2–42. For example, arg1 50 gives 2 + 20 =
					// 22. COMMAND_PROGRESS above is passed through as it arrives.
					float downloadProgressInPerc = (float) msg.arg1 / 100;
					int downloadOverallProgress = 2 + (int) (40 * downloadProgressInPerc);
					activity.setFileProgress(downloadOverallProgress);
					break;
				}
			}
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onLinkSuccessful() {
	}

	@Override
	public void onLinkFailed() {
	}

	@Override
	public void onOkay(int id, Bundle bundle) {
		// Dialog ids route confirmations: a key request, a choice between SSO and password
		// re-authentication, a login before a TOP decrypt, and the password re-authentication
		// itself.
		switch (id) {
		case PROMPT_REQUEST_KEY:
			String key = bundle.getString("request key id ");
			execute(CloudProviderRequestFactory.requestKey(key));
			break;
		case PROMPT_RE_AUTHENTICATE:
			String identityID = bundle.getString("param identity_id");
			Identity compIdentity = IdentityService.from(this).getIdentityByID(identityID);
			// Only an SSO timeout goes to SSOLoginActivity. Any other reason, or an identity no
			// longer found, asks for login and password through PROMPT_RE_VERIFY with the same
			// bundle.
			if (compIdentity != null && compIdentity.getDisableReason() == Identity.DISABLE_TIME_OUT_SSO_IDENTITY) {
				startSSOReAuth(bundle);
			} else {
				VerifyDialog d = VerifyDialog.newInstance(PROMPT_RE_VERIFY, getString(R.string.login_to_ncloud), "", bundle);
				d.show(getSupportFragmentManager());
			}
			break;
		case PROMPT_VERIFY_DIALOG:
			String login = bundle.getString("result_login");
			String password = bundle.getString("result_password");
			Request ra = CloudProviderRequestFactory.authenticate(login, password);
			// Stores the dialog bundle on the request, so onLoginVerified can recover the file
			// path and flags after authentication.
			ra.put("param bundle", bundle);
			execute(ra);
			break;
		case PROMPT_RE_VERIFY:
			dialogShowContactingServer(getString(R.string.connecting));
			String l = bundle.getString("result_login");
			String pass = bundle.getString("result_password");
			Request re_auth = CloudProviderRequestFactory.reAuthenticate(l,pass);
			String action = bundle.getString("param action");
			re_auth.put("param action", action);
			// Path and comment are copied only for the two known actions, since onReAuthenticate
			// needs them to decrypt or store afterwards.
			if (ACTION_OPEN.equals(action) || ACTION_STORE.equals(action)) {
				re_auth.put("param path", bundle.getString("param path"));
				re_auth.put("param comment", bundle.getString("param comment"));
			}
			executeWithProgress(re_auth);
			break;
		}
	}

	public void setFileProgress(int progress) {
		// Progress is applied only if the tagged dialog exists; otherwise the update is dropped
		// and logged.
		FileProgressDialog dlg = (FileProgressDialog) getSupportFragmentManager().findFragmentByTag("FileProgressDialog");
		if (dlg != null) {
			dlg.setProgress(progress);
		} else {
			L.d("FileProgressDialog", "dlg=null");
		}
	}
// add sso activities
	private void startSSOReAuth(Bundle bundle) {
		// The identity is looked up by the id stored in the bundle and must exist here, because
		// its name pre-fills the SSO login. The bundle returns in the result as "param bundle".
		Identity identity = IdentityService.from(this).getIdentityByID(bundle.getString("param identity_id"));
		Intent intentSSO = new Intent(this, SSOLoginActivity.class);
		intentSSO.putExtra("param bundle", bundle);
		intentSSO.putExtra("EXTRA_EMAIL", identity.getName());
		startActivityForResult(intentSSO, REQUEST_SSO_RE_AUTH);
		
	}
	
	private class GetFileTask extends AsyncTask<Uri, Void, CloudFile> {

		@Override
		protected CloudFile doInBackground(Uri... params) {
			CloudFile resFile = null;
			Uri uri = params[0];
			// A URI whose string starts with "file" is used in place. Other URIs are streamed
			// through the ContentResolver into ATTACHMENT in 1024-byte chunks.
			if (uri.toString().startsWith("file")) {
				resFile = new CloudFile(uri.getPath());
			} else {
				File localFile = FileUtil.getFilePath(ATTACHMENT, false);
				try {
					InputStream attachment = getContentResolver()
						.openInputStream(uri);
					// If the resolver gives no stream, nothing is copied, and onPostExecute's
					// exists check decides whether a file is usable.
					if (attachment == null) {
						Log.e("onCreate", "cannot access mail attachment");
					} else {
						localFile = FileUtil.getFilePath(ATTACHMENT, false);
						FileOutputStream tmp = new FileOutputStream(
								localFile);
						byte[] buffer = new byte[1024];
						int read;
						try {
							// Copying stops when read returns 0 or -1. The finally block closes
							// both streams even if a write fails.
							for (; (read = attachment.read(buffer)) > 0;) {
								tmp.write(buffer, 0, read);
							}
						} finally {
							tmp.close();
							attachment.close();
						}
					}
				} catch (FileNotFoundException e) {
					// Open or copy failures return null, which onPostExecute reports as a file
					// that cannot be obtained.
					L.e(TAG, e);
					return resFile;
				} catch (IOException e1) {
					L.e(TAG, e1);
					return resFile;
				}
				resFile = new CloudFile(localFile);
			}
			// Reads the policy comment from the local file in the background. onObtainFile later
			// uses its emptiness to decide whether the file is encrypted.
			String comment = NccClientAndroid.getFileComment(resFile.getPath());
			resFile.getProperties().setPolicy(comment);
			return resFile;
		}
		
		@Override
		protected void onPostExecute(CloudFile result) {
			// Runs on the UI thread. A missing result or file shows an error that finishes the
			// activity.
			if (result != null && result.exists()) {
				onObtainFile(result, true);
			} else {
				showMessage(getString(R.string.error), getString(R.string.cant_obtain_file));
			}
		}
	}

	@Override
	public void onSelect(int id, String value, Bundle bundle) {
	}

	@Override
	public void onCancel(int id, Bundle bundle) {
		// Cancelling any of this activity's dialogs ends the whole flow.
		finish();
	}
}
