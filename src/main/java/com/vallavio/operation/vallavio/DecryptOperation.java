/*
 * Decrypts a local encrypted file whose native file comment carries a folder policy, returning the
 * plain file's path, the identity used and the comment, and recording an audit action for the
 * outcome unless auditing is switched off. execute fills the instance fields first, and
 * processTargetKeyId and logAction read them afterwards. A file with an empty comment is returned
 * as it is. When the policy names a "{"-prefixed target key and no matching local identity exists,
 * the key is fetched through GetKeyOperation and passed to decryptFileWithKey. Otherwise, or when
 * that fetch fails for lack of connection, decryptFile runs without an explicit key.
 * onForbiddenKey turns an access-denied key into a Bundle naming the key and its owner.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.audit.OpenFileAction;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.dropbox.DropboxCloudFile;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DecryptOperation implements RequestService.Operation {
	public static final String TAG = "DecryptOperation";

	public static final String PARAM_FILE_LOCAL_PATH = "local path to file";
	public static final String PARAM_CLOUD_FILE = "cloud file";
	public static final String PARAM_NO_AUDITING = "no auditing";
	public static final String PARAM_REQUEST_KEY_ID = "request key id ";
	public static final String PARAM_REQUEST_FRIENDLY_NAME = "request friendly name";
	public static final String PARAM_LOCAL_CACHE_FOLDER = "cache folder";

	public static final String PARAM_FOR_MAIL = "for mail";

	public static final String RESULT_DECRYPT_FILE_LOCAL_PATH = "local path to decrypt file";
	public static final String RESULT_COMMENT = "comment";
	public static final String RESULT_IDENTITY_USED = "identity";


	private String mLocalPath;
	/**
	 * Null when the file was only local; logAction and processTargetKeyId branch on this.
	 */
	private CloudFile mCloudFile;

	/**
	 * Created anew on each execute, filled in by logAction and sent by sendAction.
	 */
	private UserAction mAction;

	/**
	 * Reassigned by loadParamFromRequest on every execute, so a value set before execute is
	 * overwritten.
	 */
	public boolean noAuditing = false;

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, NccRequestException {
		// Must run first: every later step reads mLocalPath, mCloudFile or noAuditing.
		loadParamFromRequest(request);

		mAction = new OpenFileAction(context);

		// An empty comment also goes through result, so it is still logged as a successful action,
		// with no identity or comment.
		String comment = NccClientAndroid.getFileComment(mLocalPath);

		if (CommonUtil.isEmpty(comment)) {//if comment is empty just return the path of the file
			return result(context, mLocalPath, null, null);
		} else {
			File localFile = new File(mLocalPath);

			// Only the parent folder of this file is passed to the native decrypt calls.
			File newFile = getNewFileLocation(request, localFile);

			FolderPolicy policy = FolderPolicy.fromComment(comment);
			IdentityService identityService = IdentityService.from(context);
			// Null either when the policy carries no identity or when that identity is not stored
			// locally.
			Identity ownIdentity = policy.identity == null ? null : identityService.getIdentityByID(policy.identity.getIdentityId());
			// May be blanked when the file's cloud parent is not PRIVATE_SHARED, which skips the
			// key fetch below.
			String targetID = processTargetKeyId(context, policy.targetID);

				// All three must hold: for example, no local identity and a target id "{...}" lead
				// to a key fetch, while an id without a leading "{" goes straight to decryptFile.
				if ((ownIdentity == null) &&
					(!CommonUtil.isEmpty(targetID)) &&
					(targetID.startsWith("{"))) {
				//it is an alien key definitely
				Request getKeyRequest = CloudProviderRequestFactory.getKey(targetID, localFile.getPath(), false);
				Bundle getKeyBundle = null;
				// A ConnectionException leaves getKeyBundle null, so control falls through to
				// decryptFile.
				try {
					GetKeyOperation getKey = new GetKeyOperation();
					getKeyBundle = getKey.execute(context, getKeyRequest);
				} catch (ConnectionException e) {//no connection - try to decrypt in any case
				} catch (CustomRequestException e) {
					//log this action even if it was not performed
					logAction(context, null, comment, false);

					//if it is not an Ncc error - report it as not allowed
					if (!(e instanceof NccRequestException)) {
						// Any failure that is not an NccRequestException is reported as
						// FORBIDDEN_ERROR_CODE.
						throw new NccRequestException(NccRequestException.FORBIDDEN_ERROR_CODE);
					}
					//if its error code is not access denied just throw the exception
					if (((NccRequestException) e).getErrorCode() != NccRequestException.FORBIDDEN_ERROR_CODE) {
						throw (NccRequestException) e;
					}
					//ok it is access denied, so process this
					int errorSubCode = ((NccRequestException) e).getErrorSubCode();
					//if file is deliberately denied - show the error
					if (errorSubCode == 101) {
						throw (NccRequestException) e;
					}
					///if any other subcode - process the error normally
					Bundle bundle = onForbiddenKey(context, comment);
					// A non-null bundle is returned as the operation's result instead of an error;
					// the failure was already logged at the top of this catch.
					if (bundle != null) {
						return bundle;
					}
					throw new NccRequestException(NccRequestException.FORBIDDEN_ERROR_CODE);
				}

				if (getKeyBundle != null) {
					// Result keys are read by their literal names, which must match what
					// GetKeyOperation writes.
					String keyValue = getKeyBundle.getString("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_KEY");


					String jsonString = getKeyBundle.getString("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_DATA");
					// Null if the data is not valid JSON, and empty if the field is absent.
					String operatorIdentityID = getOperatorIdentityFromJson(jsonString);

					// Only the target folder is passed; the native call chooses the output name.
					// An empty result is reported as DECRYPTION_FAILED.
					String resPath = NccClientAndroid.decryptFileWithKey(mLocalPath, newFile.getParent(), keyValue);
					if (CommonUtil.isEmpty(resPath)) {
						logAction(context, operatorIdentityID, comment, false);
						throw new NccRequestException(NccRequestException.DECRYPTION_FAILED);
					}
					return result(context, resPath, operatorIdentityID, comment);
				}
			}

			// Fallback path: no explicit key is supplied to the native call.
			String resPath = NccClientAndroid.decryptFile(mLocalPath, newFile.getParent());
			if (!CommonUtil.isNotEmpty(resPath)) {
				logAction(context, null, comment, false);
				throw new NccRequestException(NccRequestException.FORBIDDEN_ERROR_CODE);
			}
			// Here the identity comes from the comment, not from a server reply.
			String identityID = IdentityService.getIdentityFromComment(comment);
			return result(context, resPath, identityID, comment);
		}
	}

	/**
	 * Keeps the policy's target id only when the cloud file has a parent whose security level is
	 * PRIVATE_SHARED; a local file or a missing parent leaves it unchanged.
	 */
	private String processTargetKeyId(Context context, String targetID) {
		if (mCloudFile != null) {
			CloudFile containingFolder = mCloudFile.getParent(context);
			if (containingFolder != null) {
				Properties p = containingFolder.getProperties();
				targetID = p.getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED ? targetID : "";
			}
		}
		return targetID;
	}

	/**
	 * The file name is kept, minus a trailing ".zip": "report.pdf.zip" becomes "report.pdf". It is
	 * placed in the requested cache folder when one is given.
	 */
	private File getNewFileLocation(Request request, File localFile) {
		//trim .zip extension from file name
		boolean iszip = mLocalPath.endsWith(".zip");
		String fileName = localFile.getName();
		String newFileName = iszip ? fileName.substring(0, fileName.length() - ".zip".length()) : fileName;

		File newFile;
		if (request.contains(PARAM_LOCAL_CACHE_FOLDER)) {
			File cacheFolder = new File(request.getString(PARAM_LOCAL_CACHE_FOLDER));
			newFile = new File(cacheFolder, newFileName);
		} else {
			newFile = FileUtil.getFilePath(newFileName, false);
		}
		return newFile;
	}

	/**
	 * Parses the comment into a policy and delegates to the policy overload.
	 */
	public static Bundle onForbiddenKey(Context context, String comment) {
		FolderPolicy commentPolicy = FolderPolicy.fromComment(comment);
		return onForbiddenKey(context, commentPolicy);
	}

	/**
	 * Returns null unless the policy has a non-empty target id, KeyStorage does not mark that key
	 * as private, and no local identity has that id. The friendly name comes from the policy's
	 * identity if present, else from the organization name.
	 */
	public static Bundle onForbiddenKey(Context context, FolderPolicy commentPolicy) {
		Bundle bundle = null;
		if ((commentPolicy != null) && (!CommonUtil.isEmpty(commentPolicy.targetID))) {
			//it is an alien key. get identity if possible
			if (!KeyStorage.isKeyPrivate(commentPolicy.targetID)) {
				Identity identity = IdentityService.from(context).getIdentityByID(commentPolicy.targetID);
				if (identity == null) {
					bundle = new Bundle();
					//not allowed to get key
					bundle.putString(PARAM_REQUEST_KEY_ID, commentPolicy.targetID);
					if (commentPolicy.identity == null) {
						bundle.putString(PARAM_REQUEST_FRIENDLY_NAME, commentPolicy.organizationFriendlyName);
					} else {
						bundle.putString(PARAM_REQUEST_FRIENDLY_NAME,
								commentPolicy.identity.getFriendlyName());
					}
				}
			}
		}
		return bundle;
	}

	/**
	 * Reads "operator-identity-id" from the reply's "message" object, logging parse errors and
	 * returning null.
	 */
	private String getOperatorIdentityFromJson(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			return json.getJSONObject("message").optString("operator-identity-id");
		} catch (JSONException e) {
			L.e(TAG, e);
			return null;
		}
	}

	private Bundle result(Context context, String path, String identityID, String comment) {
		// Each successful return is logged before the result bundle is built.
		logAction(context, identityID, comment, true);

		Bundle bundle = new Bundle();
		bundle.putString(RESULT_DECRYPT_FILE_LOCAL_PATH, path);
		bundle.putString(RESULT_IDENTITY_USED, identityID);
		bundle.putString(RESULT_COMMENT, comment);
		return bundle;
	}

	/**
	 * Local files are wrapped as a DropboxCloudFile with their size and take their policy from the
	 * comment. Cloud files use the parents' policy XML, falling back to the comment. An unknown
	 * identity falls back to the personal one. Exceptions are logged rather than thrown, so
	 * auditing never changes the decrypt outcome.
	 */
	private void logAction(Context context, String identityID, String comment, boolean success) {
		if (!noAuditing) {
			CloudFile file;
			FolderPolicy policy;
			if (mCloudFile == null) {//file was local
				File localFile = new File(mLocalPath);
				file = new DropboxCloudFile(localFile);
				file.setSize(localFile.length());
				policy = FolderPolicy.fromComment(comment);
			} else {
				file = mCloudFile;
				String policyXml = mCloudFile.getPolicyFromParents(context);
				policy = FolderPolicy.fromXML(policyXml);
				if ((policy == null) && !CommonUtil.isEmpty(comment)) {
					policy = FolderPolicy.fromComment(comment);
				}
			}

			IdentityService identityService = IdentityService.from(context);
			Identity identity = identityService.getIdentityByID(identityID);
			if (identity == null) {
				identity = identityService.getPersonalIdentity();
			}

			try {
				mAction.startAction(file, policy, identity, comment);
				mAction.endAction(success);
				sendAction(context);
			} catch (Exception e) {
				L.e(TAG, e);
			}
		}
	}

	private void sendAction(Context context) {
		if (!noAuditing) {
			Request sendActionRequest = CloudProviderRequestFactory.sendAction(mAction);
			SaveActionOperation saveActionOperation = new SaveActionOperation();
			try {
				// Failures to save the action are logged and otherwise ignored.
				saveActionOperation.execute(context, sendActionRequest);
			} catch (Exception e) {
				L.e(TAG, e);
			}
		}
	}

	private void loadParamFromRequest(Request request) {
		mLocalPath = request.getString(PARAM_FILE_LOCAL_PATH);
		mCloudFile = request.getParcelable(PARAM_CLOUD_FILE);
		// A missing flag means auditing stays on.
		noAuditing = request.contains(PARAM_NO_AUDITING) && request.getBoolean(PARAM_NO_AUDITING);
	}
}
