/*
 * Re-applies a folder policy to every entry stored for a pending folder operation, one entry at a
 * time. The stored operation is found by the path in the request, and each of its files is
 * downloaded into the external cache, decrypted when the download reports a comment, encrypted for
 * the new policy when one is given, and uploaded back beside the original. The local database
 * record and favorite copy are then updated, and the file is added to one audit action. Progress
 * goes to the request's Messenger as Message codes, and the cancel flag from the base class is
 * checked between steps so a cancel aborts the whole run. Whatever happens, the cache is emptied,
 * the stored operations for the path are deleted and the audit action is ended and sent.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.audit.ApplyPolicyAction;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoFolderOperation;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.CloudFolderOperation;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.operation.cloudprovider.BaseFileOperation;
import com.vallavio.operation.cloudprovider.DeleteFileOperation;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.operation.cloudprovider.MoveFileOperation;
import com.vallavio.operation.cloudprovider.UploadOperation;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class ApplyPolicyOperation extends BaseFileOperation {
	/**
	 * Request keys: the folder path that finds the stored CloudFolderOperation, the Messenger that
	 * receives progress and is passed on to download and upload, and the target FolderPolicy,
	 * where null means files are uploaded without new encryption.
	 */
	public static final String			PARAM_PATH				= "ApplyPolicyOperation/param path";
	public static final String			PARAM_MESSENGER				= "ApplyPolicyOperation/param messenger";
	public static final String			PARAM_POLICY				= "ApplyPolicyOperation/param policy";

	/**
	 * When true, the folder entry passed to the audit action is marked as a directory (see
	 * getAction).
	 */
	public static final String			PARAM_POLICY_UPDATED			= "ApplyPolicyOperation/policy updated";
	
	/**
	 * Result bundle keys holding the counts of failed and successful entries.
	 */
	public static final String			RESULT_FAILED				= "ApplyPolicyOperation/result failed";
	public static final String			RESULT_SUCCESSES			= "ApplyPolicyOperation/result successes";

	
	public static final String			TAG		= "ApplyPolicyOperation";

	/**
	 * Taken from the request at the start of execute and shared by updateProgress, downloadFile
	 * and the upload helper.
	 */
	Messenger					mMessenger;

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		String path = request.getString(PARAM_PATH);
		CloudFolderOperation operation = DaoFolderOperation.getInstance().getOperationByPath(context, path);
		// With no stored operation there is nothing to do: the caller gets null instead of a
		// result bundle and no audit action is started.
		if (operation == null) return null;

		boolean isPolicyUpdated = request.getBoolean(PARAM_POLICY_UPDATED);
		ApplyPolicyAction action = getAction(operation, context, isPolicyUpdated);
		mMessenger = request.getParcelable(PARAM_MESSENGER);
		FolderPolicy newPolicy = request.getParcelable(PARAM_POLICY);
		File cacheDir = context.getExternalCacheDir();
		int entriesDone = 0;
		int failed = 0;
		int successes = 0;
		
		try {
			super.registerCancelReceiver(context);
			// The cache is cleared before and after the loop, so files left by an earlier run do
			// not mix with this run's downloads and decrypted copies.
			FileUtil.clearDir(cacheDir);
			for (FileModel file : operation.content) {
				// arg1 carries the count of entries finished so far, e.g. after two successful
				// entries the third sends NEW_FILE with 2; failed entries do not advance it.
				updateProgress(FolderPolicyOperation.COMMAND_PROGRESS_NEW_FILE, entriesDone);
				String filePath = file.path;
				CloudFile oldCloudFile = null;

				try {
					if (file.isDir()) {
						// Directories are not downloaded or uploaded; only their system encrypted
						// files are removed.
						BaseOperation.removeSysNCryptedFiles(context, filePath);
						checkCancel();
					} else {
						// all file download/encrypt logic
						boolean lookUpAgain = false;
						oldCloudFile = CloudFileService.from(context).findFileByPath(filePath);
						if (oldCloudFile == null) {
							lookUpAgain = true;
							oldCloudFile = new CloudFile(filePath);
						}
						Bundle bundle = downloadFile(context, cacheDir, oldCloudFile);
						String downloadedPath = bundle.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.PARAM_MESSENGER");
						String comment = bundle.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_COMMENT");

						// With no record before the download, the lookup is repeated afterwards to
						// pick up one stored meanwhile. If it is still absent, the file built from
						// the path goes on.
						CloudFile stored = lookUpAgain ? CloudFileService.from(context).findFileByPath(filePath) : null;
						if (stored != null) {
							oldCloudFile = stored;
						}

						updateProgress(FolderPolicyOperation.COMMAND_PROGRESS_DOWNLOAD, entriesDone);
						// Returns the downloaded path unchanged when the comment is empty,
						// otherwise the path of a decrypted copy.
						String decryptedFilePath = decryptFile(context, cacheDir, downloadedPath, comment, oldCloudFile);
						updateProgress(FolderPolicyOperation.COMMAND_PROGRESS_DECRYPT, entriesDone);

						checkCancel();
						// With no new policy, the decrypted (or unchanged) file goes straight to
						// upload.
						if (newPolicy != null) {
							decryptedFilePath = encryptFile(context, newPolicy, decryptedFilePath);
						}
						
						updateProgress(FolderPolicyOperation.COMMAND_PROGRESS_ENCRYPT, entriesDone);
						// Builds the cloud path from the original parent folder and the local
						// file's name, e.g. /Docs/a.txt with a local /cache/b.bin gives
						// /Docs/b.bin, so encryption that renames the file changes the cloud name.
						String cloudFileNew = getCloudNewFileName(filePath, decryptedFilePath);
						checkCancel();
						uploadNewFile(context, operation, newPolicy, oldCloudFile, decryptedFilePath, cloudFileNew);

						
						
						updateProgress(FolderPolicyOperation.COMMAND_PROGRESS_UPLOAD, entriesDone);
						addFileToAuditing(context, operation, action, newPolicy, file, cloudFileNew);
						
					}

				} catch (Exception e) {
					checkCancel();
					failed++;
					continue;
				}

				successes++;
				++entriesDone;
				
				// remove the processed entry from the pending content
				DaoFolderOperation.getInstance().deleteContentPath(context, operation.id, filePath);
				if (mCancel.get()) {
					throw new NccRequestException(NccRequestException.OPERATION_CANCELED);
				}
			}
		} finally {
			// Runs on success, cancel or error alike. Deleting the operations by path also drops
			// the entries that failed, and the action is always ended with true.
			super.unregisterCancelReceiver(context);
			FileUtil.clearDir(cacheDir);
			DaoFolderOperation.getInstance().deleteOperationsByPath(context, path);
			action.endAction(true);
			sendAction(action, context);
		}

		Bundle bundle = new Bundle();
		bundle.putInt(RESULT_FAILED, failed);
		bundle.putInt(RESULT_SUCCESSES, successes);

		return bundle;
	}

	public Bundle downloadFile(Context context, File cacheDir, CloudFile cloudFile) 
			throws ConnectionException, DataException, CustomRequestException {
		// Runs a nested DownloadFileOperation synchronously on this thread, in DECRYPT mode, with
		// the cache folder as the local target.
		Request downloadRequest = CloudProviderRequestFactory.downloadFile(cloudFile, mMessenger, FileDownloadMode.DECRYPT);
		downloadRequest.put("DownloadFileOperation.PARAM_LOCAL_FOLDER", cacheDir.getPath());
		DownloadFileOperation downloadOperation = new DownloadFileOperation();
		return downloadOperation.execute(context, downloadRequest);
	}

	/**
	 * The same name (ignoring case) overwrites in place. An upload error there is thrown (as a
	 * cancel when one is pending); otherwise the record is rewritten under the old id and parent.
	 * A different name uploads a new file, saves it under the old record id, then removes one of
	 * the two copies.
	 */
	public void uploadNewFile(Context context, CloudFolderOperation operation, FolderPolicy policyTo, CloudFile oldCloudFile,
			String decryptedFilePath, String cloudFileNew) throws ConnectionException, DataException,
			CustomRequestException {
		String filePath = oldCloudFile.getPath();
		// Same path ignoring case, so a new name differing only in letter case is treated as an
		// overwrite.
		if (oldCloudFile.getPath().equalsIgnoreCase(cloudFileNew)) {
			L.d(TAG, "start upload " + cloudFileNew);

			CloudFile newFile = null;
			
			try {
				newFile = uploadNewFile(context, decryptedFilePath, cloudFileNew);
			} catch (Exception e) {
				if (mCancel.get()) {
					throw new NccRequestException(NccRequestException.OPERATION_CANCELED);
				}
				throw e;
			}

			L.d(TAG, "update block" + cloudFileNew);
			checkFavorite(oldCloudFile, newFile, new File(decryptedFilePath), policyTo, context);
			// Keeps the old record id and parent so the database row is rewritten rather than
			// duplicated.
			updateDB(context, oldCloudFile.getId(), oldCloudFile.getParentId(), policyTo, newFile);
		} else {
			try {
				L.d(TAG, "start upload " + cloudFileNew);
				CloudFile newFile = uploadNewFile(context, decryptedFilePath, cloudFileNew);
				// The policy string comes from the stored operation, and the file is flagged as an
				// encrypted box only when that string is not empty.
				newFile.getProperties().setPolicy(operation.policyTo);
				newFile.getProperties().parseFromPolicy();
				newFile.setNCryptedBox(!CommonUtil.isEmpty(operation.policyTo));

				newFile.setId(oldCloudFile.getId());
				checkFavorite(oldCloudFile, newFile, new File(decryptedFilePath), policyTo, context);
				CloudFileService.from(context).save(newFile);
				L.d(TAG, "end upload " + cloudFileNew);
			} finally {
				if (mCancel.get()) {
					deleteFile(context, cloudFileNew, false);
				}
			}
			// Without a cancel, the original path is deleted, leaving only the new file under the
			// old record id.
			if (!mCancel.get()) {
				L.d(TAG, "after finally block" + cloudFileNew);
				deleteFile(context, filePath, false);
			}
		}
	}
	
	/**
	 * Turns the shared cancel flag into the exception that aborts execute.
	 */
	private void checkCancel() throws NccRequestException {
		if (mCancel.get()) {
			throw new NccRequestException(NccRequestException.OPERATION_CANCELED);
		}
	}

	/**
	 * Saving the audit action is best effort: errors are logged and do not change the result
	 * bundle.
	 */
	private void sendAction(UserAction action, Context context) {
		Request req = CloudProviderRequestFactory.sendAction(action);
		try {
			new SaveActionOperation().execute(context, req);
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}

	/**
	 * The audit entry uses the new path and the size from the original FileModel. The source
	 * identity comes from the old policy and falls back to the personal identity when that policy
	 * cannot be parsed or has none.
	 */
	private void addFileToAuditing(Context context, CloudFolderOperation operation, ApplyPolicyAction action,
			FolderPolicy policyTo, FileModel file, String newFilePath) {
		CloudFile newFile = new CloudFile(newFilePath);
		newFile.setSize(file.size);
		newFile.setNCryptedBox(policyTo != null);

		FolderPolicy policyFrom = FolderPolicy.fromXML(operation.policyFrom);
		Identity identityFrom = null;
		if (policyFrom != null) {
			identityFrom = policyFrom.identity;
		}
		if (identityFrom == null) {
			identityFrom = IdentityService.from(context).getPersonalIdentity();
		}
		action.addItemFile(newFile, policyFrom, identityFrom);
	}

	/**
	 * Starts the single audit action for the run with the folder path, the target policy and the
	 * identity stored with the operation.
	 */
	private ApplyPolicyAction getAction(CloudFolderOperation operation, Context context, boolean isPolicyUpdated) {
		ApplyPolicyAction action = new ApplyPolicyAction(context);
		FolderPolicy policyTo = FolderPolicy.fromXML(operation.policyTo);
		CloudFile folderFile = new CloudFile(new File(operation.folderPath));
		folderFile.setDirectory(isPolicyUpdated);
		Identity currentIdentity = IdentityService.from(context).getIdentityByID(operation.identityID);
		action.startAction(folderFile, policyTo, currentIdentity, null);
		return action;
	}

	private void deleteFile(Context context, String filePath, boolean onlyFromCloud) throws ConnectionException, DataException,
			CustomRequestException {
		L.d(TAG, "deleteFile " + filePath);
		Request deleteRequest = CloudProviderRequestFactory.delete(filePath);
		// Marks the delete so DeleteFileOperation does not audit it separately.
		deleteRequest.put("DeleteFileOperation.no auditing", true);
		deleteRequest.put("DeleteFileOperation.only cloud", onlyFromCloud);
		DeleteFileOperation deleteOperation = new DeleteFileOperation();
		deleteOperation.execute(context, deleteRequest);
	}

	/**
	 * Appends a slash only when the parent path lacks one, so the parent and the name are joined
	 * by exactly one separator.
	 */
	private String getCloudNewFileName(String filePath, String decryptedFilePath) {
		CloudFile oldCloudFile = new CloudFile(new File(filePath));
		String folderPath = oldCloudFile.getParentPath();
		if (!folderPath.endsWith("/")) {
			folderPath += "/";
		}
		return folderPath + new File(decryptedFilePath).getName();
	}

	/**
	 * Fetches the target key and backup keys for the policy, then encrypts. The plain copy is
	 * deleted afterwards, and the encrypted file's path is returned.
	 */
	private String encryptFile(Context context, FolderPolicy newPolicy, String decryptedFilePath)
			throws ConnectionException, DataException, CustomRequestException {
		Request getKeysRequest = CloudProviderRequestFactory.getKeysFromPolicy(newPolicy);
		KeysFromPolicyOperation keysFromPolicyOperation = new KeysFromPolicyOperation();
		Bundle fromPolicyBundle = keysFromPolicyOperation.execute(context, getKeysRequest);
		NccKey targetKey = fromPolicyBundle.getParcelable("target key");
		ArrayList<NccKey> backupsKeys = fromPolicyBundle.getParcelableArrayList("backup keys");

		Request encryptRequest = CloudProviderRequestFactory.getEncrypt(decryptedFilePath, newPolicy, targetKey, backupsKeys);
		EncryptOperation encryptOperation = new EncryptOperation();
		Bundle encryptedBundle = encryptOperation.execute(context, encryptRequest);
		new File(decryptedFilePath).delete();
		return encryptedBundle.getString("resultPath");
	}

	/**
	 * A non-empty comment from the download marks an encrypted envelope. Only then is the file
	 * decrypted into the cache and the downloaded copy deleted.
	 */
	private String decryptFile(Context context, File cacheDir, String downloadedPath, String comment, CloudFile oldCloudFile)
			throws ConnectionException, DataException, NccRequestException {
		boolean envelope = !CommonUtil.isEmpty(comment);
		String decryptedFilePath = downloadedPath;
		if (envelope) {
			Request decryptRequest = CloudProviderRequestFactory.decrypt(downloadedPath, oldCloudFile);
			decryptRequest.put("cache folder", cacheDir.getPath());
			decryptRequest.put("no auditing", true);
			DecryptOperation decryptOperation = new DecryptOperation();
			Bundle decryptBundle = decryptOperation.execute(context, decryptRequest);
			decryptedFilePath = decryptBundle.getString("local path to decrypt file");
			new File(downloadedPath).delete();
		}
		return decryptedFilePath;
	}

	/**
	 * Uploads the local file to the given cloud path and returns the CloudFile the upload reports.
	 */
	private CloudFile uploadNewFile(Context context, String path, String cloudFileNew) throws ConnectionException, DataException,
			CustomRequestException {
		Request uploadRequest = CloudProviderRequestFactory.uploadFile(path, cloudFileNew, mMessenger);
		UploadOperation uploadOperation = new UploadOperation();
		Bundle uploadBundle = uploadOperation.execute(context, uploadRequest);
		return uploadBundle.getParcelable("uploaded file");
	}

	/**
	 * A RemoteException from a gone receiver is logged only, so progress failures never stop the
	 * run.
	 */
	public void updateProgress(int messageWhat, int position) {
		Message msg = Message.obtain();
		msg.what = messageWhat;
		msg.arg1 = position;
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			L.e(TAG, e);
		}
	}

	private CloudFile rename(Context context, CloudFile oldFile, CloudFile newFile)
			throws ConnectionException, DataException, CustomRequestException {
		if (oldFile == null || newFile == null) return null;
		Request renameRequest = CloudProviderRequestFactory.renameFile(oldFile, newFile);
		MoveFileOperation renameOperation = new MoveFileOperation();
		Bundle renameBundle = renameOperation.execute(context, renameRequest);
		return renameBundle.getParcelable("MoveFileOperation/result file");
		
	}
	@Override
	public void onCancelOperation() {
		L.d(TAG, "CANCELL");
	}
	/**
	 * A fresh Properties replaces the old ones, so with a null policy the record ends up with
	 * empty properties and is not flagged as encrypted. An id above 0 updates that row; otherwise
	 * a new row is inserted.
	 */
	private void updateDB(Context context, long oldId, long parentId, FolderPolicy newPolicy, CloudFile newFile) {
		L.d(TAG, "updateDB from " + oldId + "  to " + newFile.getPath());
		Properties properties = new Properties();
		if (newPolicy != null) {
			properties.setPolicy(newPolicy.toXml());
			properties.parseFromPolicy();
		}

		newFile.setId(oldId);
		newFile.setParentId(parentId);
		newFile.setProperties(properties);
		newFile.setNCryptedBox(newPolicy != null);
		CloudFileService fileDaoService = CloudFileService.from(context);

		if (newFile.getId() > 0) {
			fileDaoService.updateByID(newFile);
		} else {
			fileDaoService.insertNew(newFile);
		}
	}

	
	/**
	 * Acts only when the old file had a local revision, i.e. a favorite copy. The old favorite
	 * file is removed. If the new policy's identity belongs to an organization with the webkit
	 * policy enabled, the new favorite is deleted and its revision cleared. Otherwise the
	 * decrypted file is copied in and the revision set to the new hash.
	 */
	public void checkFavorite(CloudFile oldCloudFile, CloudFile newCloudFile, File newDownloadedFile, FolderPolicy newPolicy, Context context) {
		boolean isBlocked = false;
		boolean hasFavorite = !CommonUtil.isEmpty(oldCloudFile.getLocalRevision()); 
		if (hasFavorite) {
			if (newPolicy != null && newPolicy.identity != null) {
				final IdentityService identityService = IdentityService.from(context);
				Identity identity = identityService.getIdentityByID(newPolicy.identity.getIdentityId());
				if (identity != null && identity.getOrganizationIdentityId() != null) {
					DaoPolicyService policyService = DaoPolicyService.getInstance(context);
					isBlocked = policyService.isWebKitPolicyEnabled(identity.getOrganizationIdentityId());
				}
			}
			
			try {
				File oldFavFile = FileUtil.getFavoriteFile(context, oldCloudFile.getPath(), oldCloudFile.getCloudProvider());
				if (oldFavFile.exists()) oldFavFile.delete();

				File favFile = FileUtil.getFavoriteFile(context, newCloudFile.getPath(), newCloudFile.getCloudProvider());
				if (isBlocked) {
					favFile.delete();
					newCloudFile.setLocalRevision(null);
				} else {
					FileUtils.copyFile(newDownloadedFile, favFile);
					newCloudFile.setLocalRevision(newCloudFile.getHash());
				}
			} catch (IOException e) {
				L.e(TAG, e);
			}
		}
	}
}
