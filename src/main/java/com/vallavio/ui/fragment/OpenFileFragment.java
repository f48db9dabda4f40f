/*
 * Opens a cloud file for a BaseDataDroidActivity: it may first ask whether the file is encrypted,
 * then uses the file's comment to check identities and locally stored keys, fetch a key, or start
 * a download with progress. Requests are sent through the activity with this fragment as the
 * listener, and onRequestFinished sends each result to a handler chosen by request type. The
 * activity field is set in onResume and cleared in onPause, and most steps do nothing while it is
 * null. Download progress and failure come back as messages through a Messenger.
 */
package com.vallavio.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.SimplePromptDialog;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.List;

public class OpenFileFragment extends Fragment implements RequestManager.RequestListener {

	/**
	 * Keys for values put on requests so the result handlers can read back the file, the policy
	 * comment and the identity name.
	 */
	public static final String REQUEST_PARAM_COMMENT = "param comment";
	public static final String REQUEST_PARAM_PATH = "param path";
	public static final String REQUEST_PARAM_FILE = "param file";
	public static final String REQUEST_PARAM_BUNDLE = "param bundle";
	public static final String REQUEST_PARAM_FOLDER = "param folder";
	public static final String REQUEST_PARAM_IDENTITY_ID = "param identity_id";
	public static final String REQUEST_PARAM_IDENTITY = "param identity";
	public static final String REQUEST_PARAM_POLICY = "param policy";

	public static final String TAG = "OpenFileFragment";

	/**
	 * Non-null only between onResume and onPause.
	 */
	BaseDataDroidActivity activity;

	public OpenFileFragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is not kept across activity recreation.
		setRetainInstance(false);
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returning null makes this a fragment with no view of its own.
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		activity = (BaseDataDroidActivity) getActivity();
	}

	@Override
	public void onPause() {
		super.onPause();
		activity = null;
	}

	/**
	 * Open a file
	 */
	public void openCloudFile(CloudFile cloudFile) {

		// With the web kit policy on, the server is first asked whether the file is encrypted, and
		// the answer arrives in onGetComment; otherwise the file is downloaded at once in decrypt
		// mode with the audit flag set.
		if (DaoPolicyService.getInstance(getActivity()).isWebKitPolicyEnabled()) {
			showProgressDialog(getString(R.string.connecting), null);
			Request request = CloudProviderRequestFactory.isFileEncrypted(cloudFile);
			executeWithProgress(request);
		} else {
			downloadFile(cloudFile, FileDownloadMode.DECRYPT, true);
		}

	}

	/**
	 * Download a file and shows progress dialog to user.
	 * 
	 * @param cloudFile
	 * @param fileDownloadMode
	 * @param isAuditCall
	 */
	@SuppressWarnings("unchecked")
	private void downloadFile(CloudFile cloudFile, FileDownloadMode fileDownloadMode, boolean isAuditCall) {

		// While a download request is running, a toast is shown and no second download starts.
		if (activity.isRequestRunning(CloudProviderRequestFactory.REQUEST_TYPE_DOWNLOAD_FILE)) {
			activity.showCentreToast("Only one file at once can be downloaded.");
		} else {
			// Only one download request may run at a time, checked through the activity's running
			// request types.
			showProgressDialog(getString(R.string.downloading), cloudFile.getFriendlyName());

			// Forwards download status messages to this fragment.
			class MyHandler extends Handler {
				@Override
				public void handleMessage(Message msg) {
					handleFileDownloadingMessage(msg);
				}
			}

			// The Messenger lets the download operation post status messages back; MyHandler is
			// bound to the Looper of the thread that calls downloadFile.
			final Messenger messenger = new Messenger(new MyHandler());
			Request request = CloudProviderRequestFactory.downloadFile(cloudFile, messenger,
					fileDownloadMode);
			request.put("DownloadFileOperation.PARAM_AUDIT", isAuditCall);
			executeWithProgress(request);
		}

	}

	private void handleFileDownloadingMessage(Message message) {

		// A failed download closes the progress dialog and shows an error. A progress message carries
		// the progress value in arg1. Other values are ignored.
		switch (message.what) {
		case DownloadFileOperation.COMMAND_DOWNLOAD_FAILED:
			dismissProgressDialog();
			showPromptDialog(getString(R.string.error), getString(R.string.error_downloading), null, null);
			break;
		case DownloadFileOperation.COMMAND_DOWNLOAD_ON_PROGRESS:
			setFileProgress(message.arg1);
			break;
		default:
			break;
		}

	}

	/**
	 * Method to change the progress
	 * 
	 * @param progress
	 */
	public void setFileProgress(int progress) {
		// The progress dialog is found by its tag; if none is shown, the value is only logged.
		if (activity != null) {
			FileProgressDialog dlg = (FileProgressDialog) activity.getSupportFragmentManager()
					.findFragmentByTag("FileProgressDialog");
			if (dlg != null) {
				dlg.setProgress(progress);
			} else {
				L.d("FileProgressDialog", "dlg=null");
			}
		}

	}

	private void onGetComment(Request request, Bundle resultData) {
		if (activity == null)
			return;

		// These literal keys must match the ones the is-encrypted request writes into the result
		// and the request.
		boolean isEncrypt = resultData.getBoolean("IsFileEncryptedOperation/is encrypt");
		CloudFile cloudFile = request.getParcelable("IsFileEncryptedOperation/param file");

		if (isEncrypt) {
			String comment = resultData.getString("IsFileEncryptedOperation/file comment");

			// The list starts empty and is passed to getTargetKeyID; the key loops and
			// checkPermissions below read it afterwards.
			List<NccKey> recoverAgents = new ArrayList<NccKey>(3);
			String targetKeyID = FolderPolicy.getTargetKeyID(comment, recoverAgents);

			// A true result means a message was shown or a token request was started, so this path
			// stops here.
			if (checkPermissions(cloudFile, comment, recoverAgents)) {
				return;
			}

			// A target key ID starting with "{" is fetched through a getKey request carrying the
			// comment and the file; onGetKeyFinished then starts the download.
			if (CommonUtil.isNotEmpty(targetKeyID) && targetKeyID.startsWith("{")) {
				Request r = CloudProviderRequestFactory.getKey(targetKeyID, cloudFile.getPath(), false);
				r.put(REQUEST_PARAM_POLICY, comment);
				r.put(REQUEST_PARAM_FILE, cloudFile);
				executeWithProgress(r);

			} else {
				dialogDismissContactingServer();

				// The file can be opened if the target key is stored locally, or else if any
				// recovery agent's key is stored locally with a type other than "public". For
				// example, with two agents where the first is stored as "public" and the second is
				// not stored, the result stays false.
				boolean targetKeyExist = false;
				if (CommonUtil.isNotEmpty(targetKeyID)) {
					targetKeyExist = KeyStorage.getInstance().getKey(targetKeyID) != null;
				}
				if (!targetKeyExist) {
					for (NccKey nccKey : recoverAgents) {
						NccKey key = KeyStorage.getInstance().getKey(nccKey.ID);
						if (key != null) {
							if(!"public".equals(key.type)) {
								targetKeyExist = true;
								break;	
							}
						}
					}
				}

				if (targetKeyExist) {
					downloadFile(cloudFile, FileDownloadMode.DECRYPT, true);
				} else {
					// show a dialog message if keys are not present.
					String identityID = FolderPolicy.ownerIdentityIdFromComment(comment);
					Identity identity = IdentityService.from(getActivity()).getIdentityByID(identityID);
					if (identity != null && !identity.isEnable()) {
						showMessage(getString(R.string.error),
								getString(R.string.cantopen_file, identity.getRecoveryKeyLabel()));
					} else
						showMessage(getString(R.string.error), getString(R.string.error_forbidden));
				}
			}

		} else {
			// An unencrypted file is downloaded directly.
			dialogDismissContactingServer();
			downloadFile(cloudFile, FileDownloadMode.DECRYPT, true);
		}

	}

	/**
	 * Check permissions whether if its required to open a Msg box or not.
	 * 
	 * @param cloudFile
	 * @param comment
	 * @param recoverAgents
	 * @return true if its showing a msg
	 */
	private boolean checkPermissions(final CloudFile cloudFile, final String comment,
			final List<NccKey> recoverAgents) {
		// For each recovery agent whose identity has an empty account name, the matching corporate
		// identity is checked. A disabled corporate identity shows either a re-authenticate prompt
		// or a can't-open message and returns true at once. Otherwise an identity with the web kit
		// policy enabled records its friendly name.
		IdentityService service = IdentityService.from(activity);
		String enabledIdentityName = null;
		for (NccKey nccKey : recoverAgents) {
			Identity identity = service.getIdentityByRecoveryKey(nccKey.ID);
			if (identity != null) {
				if (CommonUtil.isEmpty(identity.getAccountName())) {
					Identity corpIdentity = service.getIdentityByCorporateID(identity.getIdentityId());
					if (corpIdentity != null && corpIdentity.isEnable() == false) {
						// A timed-out identity is offered re-authentication; any other reason shows the
						// can't-open message.
						if (corpIdentity.getDisableReason() == Identity.DISABLE_TIME_OUT_IDENTITY) {
							showReAuthenticateMessage(cloudFile, comment, identity.getFriendlyName(),
									corpIdentity.getFriendlyName());
						} else
							showMessage(getString(R.string.error),
									getString(R.string.cantopen_file, corpIdentity.getRecoveryKeyLabel()));
						return true;
					} else {
						if (DaoPolicyService.getInstance(getActivity()).isWebKitPolicyEnabled(identity.getIdentityId()))
							enabledIdentityName = identity.getFriendlyName();
					}
				}
			}
		}

		// When several identities qualify, the name recorded last is the one sent with the token
		// request.
		if (enabledIdentityName != null) {
			Request request = CloudProviderRequestFactory.dropboxServerToken();
			request.put(REQUEST_PARAM_FILE, cloudFile);
			request.put(REQUEST_PARAM_IDENTITY, enabledIdentityName);
			executeWithProgress(request);
		} else
			return false;

		return true;
	}

	/**
	 * Runs the same encrypted-file steps as onGetComment with the saved comment, after the user
	 * confirms the re-authenticate prompt; checkPermissions runs again, so a corporate identity
	 * that is still disabled brings the prompt back.
	 */
	private void onReAuthenticate(final CloudFile cloudFile, final String comment) {
		if (activity != null) {
			List<NccKey> recoverAgents = new ArrayList<NccKey>(3);
			String targetKeyID = FolderPolicy.getTargetKeyID(comment, recoverAgents);

			if (checkPermissions(cloudFile, comment, recoverAgents)) {
				return;
			}

			if (CommonUtil.isNotEmpty(targetKeyID) && targetKeyID.startsWith("{")) {
				Request r = CloudProviderRequestFactory.getKey(targetKeyID, cloudFile.getPath(), false);
				r.put(REQUEST_PARAM_POLICY, comment);
				r.put(REQUEST_PARAM_FILE, cloudFile);
				executeWithProgress(r);

			} else {
				dialogDismissContactingServer();

				boolean targetKeyExist = false;
				if (CommonUtil.isNotEmpty(targetKeyID)) {
					targetKeyExist = KeyStorage.getInstance().getKey(targetKeyID) != null;
				}
				if (!targetKeyExist) {
					for (NccKey nccKey : recoverAgents) {
						NccKey key = KeyStorage.getInstance().getKey(nccKey.ID);
						if (key != null) {
							if(!"public".equals(key.type)) {
								targetKeyExist = true;
								break;	
							}
						}
					}
				}

				if (targetKeyExist) {
					downloadFile(cloudFile, FileDownloadMode.DECRYPT, true);
				} else {
					// show a dialog message if keys are not present.
					String identityID = FolderPolicy.ownerIdentityIdFromComment(comment);
					Identity identity = IdentityService.from(getActivity()).getIdentityByID(identityID);
					if (identity != null && !identity.isEnable()) {
						showMessage(getString(R.string.error),
								getString(R.string.cantopen_file, identity.getRecoveryKeyLabel()));
					} else
						showMessage(getString(R.string.error), getString(R.string.error_forbidden));
				}
			}
		}
	}

	/**
	 * Called once a requested key has been fetched; the file is then downloaded for decryption.
	 */
	private void onGetKeyFinished(Request request, Bundle resultData) {
		if (activity == null)
			return;

		CloudFile cloudFile = request.getParcelable(REQUEST_PARAM_FILE);
		downloadFile(cloudFile, FileDownloadMode.DECRYPT, true);
	}

	private void onRequestDBXServerToken(Request request, Bundle resultData) {
		if (activity == null)
			return;

		CloudFile file = request.getParcelable(REQUEST_PARAM_FILE);

	}

	private void showReAuthenticateMessage(final CloudFile cloudFile, final String comment,
			final String keyName, final String dbxName) {
		if (activity != null) {
			// Confirming the prompt calls onReAuthenticate; there is no cancel listener.
			SimplePromptDialog dlg = new SimplePromptDialog(getString(R.string.error),
					getString(R.string.re_authenticate_prompt, keyName, dbxName),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onReAuthenticate(cloudFile, comment);
						}
					}, null);

			dlg.show(activity.getSupportFragmentManager(), "SimplePromptDialog");
		}
	}

	public void showMessage(String title, String msg) {
		if(activity != null) {
			MessageDialogFragment dlg = new MessageDialogFragment(title, msg);
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.add(dlg, "MessageDialogFragment");
			// commitAllowingStateLoss lets the message be added even after the activity has saved
			// its state.
			ft.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Shows a Prompt Dialog
	 * 
	 * @param title
	 * @param message
	 * @param okListener
	 * @param cancelListener
	 */
	public void showPromptDialog(final String title, final String message, final DialogInterface.OnClickListener okListener,
			final DialogInterface.OnClickListener cancelListener) {
		if(activity != null) {
			SimplePromptDialog dlg = new SimplePromptDialog(title, message, okListener, cancelListener);
			dlg.show(activity.getSupportFragmentManager(), "SimplePromptDialog");
		}
	}

	public void dialogShowContactingServer(String string) {

	}

	public void dialogDismissContactingServer() {

	}

	public void showProgressDialog(String title, String message) {
	}

	private void dismissProgressDialog() {
		if (activity != null) {
			FileProgressDialog dlg = (FileProgressDialog) activity.getSupportFragmentManager()
					.findFragmentByTag("FileProgressDialog");
			if (dlg != null) {
				// dismissAllowingStateLoss lets the dialog close even after the activity has saved
				// its state.
				dlg.dismissAllowingStateLoss();
			}
		}

	}

	private void executeWithProgress(Request request) {
		// While the fragment is paused the request is not sent at all.
		if (activity != null) {
			activity.executeWithListener(request, this);
		}

	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		L.d(TAG, "onRequestFinished " + request.toString() + " result " + resultData.toString());
		// Only the three request types below are handled; all other results are ignored.
		switch (request.getRequestType()) {
		case CloudProviderRequestFactory.REQUEST_TYPE_GET_KEY:
			onGetKeyFinished(request, resultData);
			break;
		case CloudProviderRequestFactory.REQUEST_DROPBOX_SERVER_TOKEN:
			onRequestDBXServerToken(request, resultData);
			break;
		case CloudProviderRequestFactory.REQUEST_IS_FILE_ENCRYPTED:
			onGetComment(request, resultData);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {

	}

	@Override
	public void onRequestDataError(Request request) {

	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {

	}

}
