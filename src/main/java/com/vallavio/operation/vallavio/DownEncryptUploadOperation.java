/*
 * Copies one cloud file into a target folder, re-encrypting it under a folder policy when one is
 * given. execute runs a fixed chain of sub-operations: policy preparation, key lookup, download,
 * decrypt, optional encrypt, optional removal of conflicting targets, then upload and an audit
 * record of the copy. The fields are filled from the request by loadFromRequest and read by every
 * helper. Progress goes out through the request's Messenger. Cancellation is polled between steps
 * through the inherited cancel flag, and the receiver registered at the start is unregistered in a
 * finally block.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.audit.CopyAction;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.dropbox.DropboxCloudFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.operation.cloudprovider.BaseFileOperation;
import com.vallavio.operation.cloudprovider.DeleteFileOperation;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.operation.cloudprovider.UploadOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DownEncryptUploadOperation extends BaseFileOperation {

	public static final String TAG = "DownEncryptUploadOperation";

	public static final String PARAM_FILE_FROM = "from";
	public static final String PARAM_FOLDER_TO = "to";
	public static final String PARAM_PROGRESS_MESSENGER = "messenger";
	public static final String PARAM_POLICY = "policy";	
	public static final String PARAM_OVERWRITE = "overwrite";

	/**
	 * When the request carries this key the source is already local, so the prepare and download
	 * steps are skipped and the file is not deleted after decryption.
	 */
	public static final String PARAM_FILE_LOCAL_PATH = "param local path";
	public static final String PARAM_FILE_NAME = "param file dest name";
	
	public static final int COMMAND_PROGRESS = 5;
	
	/**
	 * Percent values sent as arg1 of COMMAND_PROGRESS messages; GET_KEYS_PROGRESS follows the key
	 * step and ENCRYPT_PROGRESS follows the point where the upload source is ready.
	 */
	public static final int GET_KEYS_PROGRESS = 2;
	public static final int DOWNLOAD_PROGRESS = 42;
	public static final int ENCRYPT_PROGRESS = 60;	
	public static final int UPLOAD_PROGRESS = 100;


	private CloudFile mFile;
	private CloudFile mFolder;
	private Messenger mMessenger;
	private String mPolicy;	
	private boolean mOverwrite;	

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		
		L.d("___ENCRYPT_I_ISSUE___", "DownEncryptUploadOperation.execute");

		loadFromRequest(request);

		try {
			// Decided from the policy passed in the request; the prepare step below may replace
			// mPolicy, and the new value is used for the key lookup, but it does not change this
			// flag.
			boolean encryptNeed = CommonUtil.isEmpty(mPolicy) == false;

			if (request.contains(PARAM_FILE_LOCAL_PATH) == false) {
				Request prepareRequest = CloudProviderRequestFactory.prepareUpload(mFile, mFolder);

				PrepareUploadOperation prepareOperation = new PrepareUploadOperation();
				Bundle bundle = prepareOperation.execute(context, prepareRequest);
				mPolicy = bundle.getString("policy");
			}

			L.d(TAG, "process stared , " + (encryptNeed ? " with " : "without ") + "encryption");
			registerCancelReceiver(context);
			NccKey targetKey = null;
			ArrayList<NccKey> backups = null;
			FolderPolicy policy = null;
			CopyAction action = new CopyAction(context);
			String identityUsed = null;

			if (encryptNeed) {
				L.d(TAG, "get keys ....");
				Request getKeysReq = CloudProviderRequestFactory.getKeysFromPolicy(mPolicy);
				KeysFromPolicyOperation getKeysOp = new KeysFromPolicyOperation();
				Bundle getKeysRes = getKeysOp.execute(context, getKeysReq);

				// These stay null when no encryption is needed, which later makes
				// assertChangePolicy see a null backup list and makes the destination identity
				// default to the personal one.
				targetKey = getKeysRes.getParcelable("target key");
				backups = getKeysRes.getParcelableArrayList("backup keys");
				policy = getKeysRes.getParcelable("parsed policy");
				identityUsed = getKeysRes.getString("identity used");

				checkCancel(context);

				L.d(TAG, "keys have been received");
			}
			// Sent whether or not keys were fetched.
			updateProgress(GET_KEYS_PROGRESS);

			L.d(TAG, "start download file : " + mFile.getPath());
			String comment = null;
			String localPath = null;
			if (request.contains(PARAM_FILE_LOCAL_PATH) == true) {
				localPath = request.getString(PARAM_FILE_LOCAL_PATH);
			} else {
				Request download = CloudProviderRequestFactory.downloadFile(mFile, mMessenger, mFolder);
				DownloadFileOperation downOp = new DownloadFileOperation();
				Bundle downRes = downOp.execute(context, download);
				// The downloaded file's local path is read from this result key; the comment is
				// only available when the file was downloaded here.
				localPath = downRes.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.PARAM_MESSENGER");
				comment = downRes.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_COMMENT");
			}

			// A non-empty comment marks an encrypted source, and the copy must pass
			// assertChangePolicy before decryption starts.
			if (!CommonUtil.isEmpty(comment)) {
				assertChangePolicy(context, backups, comment);
			}
			checkCancel(context);

			L.d(TAG, "file has been downloaded to local path :" + localPath);
			L.d(TAG, "decrypt started of file :" + localPath);
			Request decrypt = CloudProviderRequestFactory.decrypt(localPath, mFile);
			DecryptOperation decryptOp = new DecryptOperation();
			Bundle decryptRes = decryptOp.execute(context, decrypt);
			String decryptedFile = decryptRes.getString("local path to decrypt file");
			L.d(TAG, "file decrypted to " + decryptedFile);

			// The downloaded file is removed only if decryption wrote a separate file and the
			// download happened in this call; a caller-supplied local file is kept.
			if (decryptedFile.equals(localPath) == false && request.contains(PARAM_FILE_LOCAL_PATH) == false) {
				L.d(TAG, "temp file deleted :" + localPath);
				FileUtil.delete(new File(localPath));
			}

			// Runs after decryption because the source identity and comment come from the decrypt
			// result.
			startAuditing(context, action, decryptRes);

			String dstComment = null;
			String uploadFrom;
			if (encryptNeed) {
				L.d(TAG, "encrypt started of file " + decryptedFile);
				Request encrypt = CloudProviderRequestFactory.getEncrypt(decryptedFile, policy, targetKey, backups);
				if (request.contains(PARAM_FILE_NAME)) {
					encrypt.put(EncryptOperation.PARAM_FILE_NAME, request.getString(PARAM_FILE_NAME));
				}

				EncryptOperation encryptOp = new EncryptOperation();
				Bundle encryptResult = encryptOp.execute(context, encrypt);
				uploadFrom = encryptResult.getString(EncryptOperation.RESULT_FILE_PATH);
				dstComment = encryptResult.getString(EncryptOperation.RESULT_COMMENT);
				L.d(TAG, "encrypt finished :" + uploadFrom);
				checkCancel(context);
			} else {
				uploadFrom = decryptedFile;
			}
			updateProgress(ENCRYPT_PROGRESS);

			// Example: folder "/" and name "a.txt" give "/a.txt"; folder "/docs" gives
			// "/docs/a.txt".
			String uploadToPath = mFolder.getPath();
			if (!"/".equals(uploadToPath)) {
				uploadToPath += '/';
			}
			File localFile = new File(uploadFrom);
			// The same requested name was passed to EncryptOperation, so the local archive and the
			// remote name match.
			if (request.contains(PARAM_FILE_NAME)) {
				uploadToPath += request.getString(PARAM_FILE_NAME);
			} else {
				uploadToPath += localFile.getName();
			}

			// Failures inside deleteConflictFile are swallowed, so a missing target does not stop
			// the copy.
			if (mOverwrite) {
				deleteConflictFile(context, uploadToPath);
				if (encryptNeed) {
					// also remove the plain counterpart of the encrypted archive
					if (uploadToPath.endsWith(".zip")) {
						// Example: "/docs/a.txt.zip" also removes "/docs/a.txt".
						deleteConflictFile(context, uploadToPath.substring(0, uploadToPath.length() - 4));
					}
				}
			}

			Identity identity;
			// An empty identity from the key step, including the no-encryption case, falls back to
			// the personal identity.
			if (CommonUtil.isEmpty(identityUsed)) {
				identity = IdentityService.from(context).getPersonalIdentity();
			} else {
				identity = IdentityService.from(context).getIdentityByID(identityUsed);
			}
			action.addDestinationItem(new DropboxCloudFile(new File(uploadToPath)), policy, identity, dstComment);

			// For a file marked "need upload" the upload source is also copied to its
			// favorite-file location; an IOException there is printed and the copy continues.
			if ("need upload".equals(mFile.getLocalRevision())) {
				try {
					File favoriteFile = FileUtil.getFavoriteFile(context, mFile.getPath(), mFile.getCloudProvider());
					FileUtils.copyFile(new File(uploadFrom), favoriteFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			uploadFile(context, uploadFrom, dstComment, uploadToPath);

			// The action is closed as successful only after the upload returns; a failed upload
			// throws before this line.
			action.endAction(true);
			sendAction(action, context);

			L.d(TAG, "upload finished");
		} finally {
			unregisterCancelReceiver(context);
		}
		// Results reach the caller through the Messenger and the saved records, not the returned
		// Bundle.
		return null;
	}

	/**
	 * Uploads through UploadOperation, then stores the returned file locally only if its parent
	 * folder is already known to CloudFileService; otherwise nothing is saved.
	 */
	private void uploadFile(Context context, String fileFrom, String comment, String uploadToPath) throws ConnectionException, DataException, CustomRequestException {
		L.d(TAG, "upload started :" + fileFrom + " to " + uploadToPath);
		Request upload = CloudProviderRequestFactory.uploadFile(fileFrom, uploadToPath, mMessenger);
		UploadOperation uploadOp = new UploadOperation();
		Bundle uploadBundle = uploadOp.execute(context, upload);
		CloudFile uploadedFile = uploadBundle.getParcelable("uploaded file");


		CloudFile parentFolder = CloudFileService.from(context).findFileByPath(uploadedFile.getParentPath());
		if (parentFolder != null) {
			// The encryption comment holds the policy; it is null for an unencrypted copy.
			uploadedFile.getProperties().setPolicy(comment);
			uploadedFile.getProperties().parseFromPolicy();
			uploadedFile.setParentId(parentFolder.getId());

			if ("need upload".equals(mFile.getLocalRevision())) {
				// The local revision is set to the uploaded hash only for sources marked "need
				// upload".
				uploadedFile.setLocalRevision(uploadedFile.getHash());
			}
			CloudFileService.from(context).save(uploadedFile);
		}
	}

	// Fails unless one of the file's recovery keys belongs to an account identity or is among the backup keys
	private void assertChangePolicy(Context context, ArrayList<NccKey> backups, String comment) throws NccRequestException {
		List<String> uuids = NccKey.getRecoveryKeyIDsFromComment(comment);
		IdentityService service = IdentityService.from(context);
		// Any recovery key tied to an identity with a non-empty account name allows the copy at
		// once.
		for (String s : uuids) {
			Identity identity = service.getIdentityByRecoveryKey(s);
			if (identity != null) {
				if (CommonUtil.isEmpty(identity.getAccountName()) == false) {
					return;
				}
			}

		}

		boolean result = false;
		// backups is null when no encryption was requested. If no identity matched above, the copy
		// is then rejected with DECRYPT_ANOTHER_POLICY.
		if (backups != null) {
			// Example: comment keys [A, B] and a backup key with ID B set result to true and end
			// the loop.
			for (NccKey key : backups) {
				result = uuids.indexOf(key.ID) > -1;
				if (result) {
					break;
				}
			}
		}

		if (!result) {
			throw new NccRequestException(NccRequestException.DECRYPT_ANOTHER_POLICY);
		}
	}


	/**
	 * Records the copy's source side: the policy XML found from the file's parents and the
	 * identity reported by decryption, which defaults to the personal identity when empty.
	 */
	private void startAuditing(Context context, CopyAction action, Bundle decryptRes) {
		String strFolderPolicy = mFile.getPolicyFromParents(context);
		FolderPolicy srcPolicy = FolderPolicy.fromXML(strFolderPolicy);

		String identityID = decryptRes.getString("identity");
		Identity sourceIdentity;

		if (CommonUtil.isEmpty(identityID)) {
			sourceIdentity = IdentityService.from(context).getPersonalIdentity();
		} else {
			sourceIdentity = IdentityService.from(context).getIdentityByID(identityID);
		}

		String fileComment = decryptRes.getString("comment");

		action.startAction(mFile, srcPolicy, sourceIdentity, fileComment);
	}

	private void checkCancel(Context context) throws NccRequestException {
		// ENCRYPTION_CANCELLED is thrown at each checkpoint after the cancel flag is set. Steps
		// already finished, such as a deleted temp file, are not rolled back.
		if (mCancel.get()) {
			// Unregisters before throwing; the finally block in execute calls
			// unregisterCancelReceiver again.
			unregisterCancelReceiver(context);
			throw new NccRequestException(NccRequestException.ENCRYPTION_CANCELLED);
		}
	}

	/**
	 * Any exception is caught and dropped, so a missing or undeletable target never interrupts the
	 * copy.
	 */
	private void deleteConflictFile(Context context, String uploadToPath) {
		try {
			Request request = CloudProviderRequestFactory.delete(uploadToPath);
			DeleteFileOperation fileOperation = new DeleteFileOperation();
			fileOperation.execute(context, request);
		} catch (Exception e) {
		}
	}

	/**
	 * Cancellation is handled through the mCancel flag polled by checkCancel, not here.
	 */
	@Override
	public void onCancelOperation() {
	}

	private void loadFromRequest(Request request) {
		mFile = request.getParcelable(PARAM_FILE_FROM);
		mFolder = request.getParcelable(PARAM_FOLDER_TO);
		mMessenger = request.getParcelable(PARAM_PROGRESS_MESSENGER);
		mPolicy = request.getString(PARAM_POLICY);
		// Overwrite defaults to false when the key is absent.
		mOverwrite = request.contains(PARAM_OVERWRITE) && request.getBoolean(PARAM_OVERWRITE);
		Log.d(TAG, "mFile: " + mFile);
		Log.d(TAG, "mFolder: " + mFolder);
		Log.d(TAG, "mPolicy: " + mPolicy);
		Log.d(TAG, "mOverwrite: " + mOverwrite);
	}

	/**
	 * A RemoteException from the receiver is printed and not rethrown, so progress failures never
	 * stop the copy.
	 */
	private void updateProgress(int progress) {
		Message msg = Message.obtain();
		msg.what = COMMAND_PROGRESS;
		msg.arg1 = progress;

		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A failure saving the audit action is logged only; the copy itself is already complete.
	 */
	protected void sendAction(UserAction action, Context context) {
		Request sendActionRequest = CloudProviderRequestFactory.sendAction(action);
		try {
			SaveActionOperation operation = new SaveActionOperation();
			operation.execute(context, sendActionRequest);
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}

}
