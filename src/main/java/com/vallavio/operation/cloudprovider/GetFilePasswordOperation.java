/*
 * Obtains the password of a zip stored in the cloud from the policy text held in its comment. The
 * comment and hash are first written to the local database. A comment without a "<zipcipher"
 * marker clears the file's stored security and yields an empty password. Otherwise the native
 * passwordFromComment either returns the password directly, prefixed with "*", or returns a
 * "|"-separated list of key ids. Each key is then fetched through GetKeyOperation and fed back to
 * passwordFromComment until a "*"-prefixed result appears. Non-zip files and provider failures end
 * in DataException.
 */
package com.vallavio.operation.cloudprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.DecryptOperation;
import com.vallavio.operation.vallavio.GetKeyOperation;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFilePasswordOperation extends BaseOperation {
    public static final String TAG = GetFilePasswordOperation.class.getSimpleName();
    public static final String PARAM_FILE = "PARAM_FILE";
	public static final String RESULT_PASSWORD = "RESULT_PASSWORD";
	public static final String RESULT_FILE = "RESULT_FILE";
	public static final String RESULT_IDENTITY = "RESULT_IDENTITY";
	public static final String RESULT_COMMENT = "RESULT_COMMENT";

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		super.execute(context, request);

		CloudProvider provider = DropboxCloudProvider.getInstance(context);
		CloudFile file = request.getParcelable(PARAM_FILE);
        CloudFile dbFile;
        L.d(TAG,"file: "+file.toString());
		// Only names ending in ".zip" are handled. Every other file falls through to the final
		// DataException.
		if (file.getName().endsWith(".zip")) {
			try {
				dbFile = provider.getFileComment(
						file.getPath());
                // The comment and hash are persisted before any parsing, so the database reflects
                // the provider even when no password is found.
                saveCommentToDB(context, file,dbFile.getProperties().getPolicy(), dbFile.getHash());
                String fileComment = dbFile.getProperties().getPolicy();
                L.d(TAG,"fileComment: "+ fileComment);
                int ind = fileComment == null ? -1 : fileComment.indexOf("<zipcipher");
                // Without a "<zipcipher" marker (no comment at all for a plain zip) the file counts
                // as unprotected: its stored security is cleared and an empty password is returned.
                if (ind == -1){
                    clearFileSecurity(context, file.getPath());
                    Bundle bdl = new Bundle();
                    bdl.putString(RESULT_FILE, file.getPath());
                    bdl.putString(RESULT_PASSWORD, "");
                    return bdl;
                }
				// Text before the marker is dropped. Example: "notes<zipcipher …" becomes
				// "<zipcipher …".
				fileComment = fileComment.substring(fileComment.indexOf("<zipcipher"));
                L.d(TAG,"fileComment: "+ fileComment);
				// Holds the error code of the most recent failing key request and starts at 1. It
				// decides between the forbidden-key path and the final exception.
				int lastCodeException = 1;
                String operatorIdentityID = null;

				// The first pass uses no key. A "*" prefix means the password is already available
				// without one.
				String password = NccClientAndroid.passwordFromComment(fileComment, null);
				if (password.startsWith("*")){
					password = password.substring(1);

				}else {
					// The pipe is escaped because split takes a regular expression. Example:
					// "k1|k2" gives two key ids, tried in order.
					String[] keys = password.split("\\|");
					// Reset to null so that, when no key succeeds, the method falls through to the
					// failure path.
					password = null;

					for (String key : keys) {
                        L.d(TAG,"key: "+ key);
						Request keyRequest = new Request(CloudProviderRequestFactory.REQUEST_TYPE_GET_KEY);
						keyRequest.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_KEY_ID", key);
						try {
							Bundle result = new GetKeyOperation().execute(
									context, keyRequest);
							String resultKey = result
									.getString("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_KEY");
							String data = result.getString("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_DATA");
							// Overwritten on each key request that returns, so the identity
							// returned belongs to the last key fetched.
							operatorIdentityID = getOperatorIdentityFromJson(data);


							Log.d(TAG, "resultKey received: " + (resultKey != null && resultKey.length() > 0));
							if (resultKey != null && resultKey.length() > 0) {
								password = NccClientAndroid
										.passwordFromComment(fileComment, resultKey);
                                L.d(TAG,"password (GetKey): "+ key);
								// Only a "*"-prefixed result ends the loop. The prefix is stripped
								// before the password is used.
								if (password != null && password.length() > 0 && password.startsWith("*")) {
									password = password.substring(1);
                                    break;
								}

							}
						} catch (NccRequestException x) {
							// Sub-codes 101 and 104 abort the remaining keys. Any other
							// NccRequestException records its code and the next key is tried.
							// Other exceptions are logged without changing the code.
							if (x.getErrorSubCode() == 101
                                    || x.getErrorSubCode() == 104) {
								throw x;
							}
							lastCodeException = x.getErrorCode();
						}
						catch (Exception x){
							L.e(TAG, x);
						}
					}
				}
				// The success bundle also carries the operator identity and the comment trimmed to
				// start at the marker.
				if (password != null && password.length() > 0) {
                    L.d(TAG,"YAHOOO! password found");
					Bundle bdl = new Bundle();
					bdl.putString(RESULT_FILE, file.getPath());
					bdl.putString(RESULT_PASSWORD, password);
					bdl.putString(RESULT_IDENTITY, operatorIdentityID);
					bdl.putString(RESULT_COMMENT, fileComment);
					return bdl;
				}
                // For a forbidden key, DecryptOperation.onForbiddenKey may supply a result. When
                // it returns null, the code is thrown like any other.
                if (lastCodeException == NccRequestException.FORBIDDEN_ERROR_CODE){
                    Bundle bdl = DecryptOperation.onForbiddenKey(context,fileComment);
                    if(bdl!=null){
                        return bdl;
                    }
                }
				throw new NccRequestException(lastCodeException);

			} catch (CloudStorageException x) {
				// reported below as DataException
			}
			throw new DataException();
		}
        throw new DataException();
	}

    /**
     * Stores the comment as the file's policy. The encrypted flag is set exactly when the comment
     * is non-empty; the method then re-parses the properties, sets the hash and saves the file.
     */
    private void saveCommentToDB(Context context,CloudFile file, String comment, String hash){
        file.getProperties().setPolicy(comment);
        file.setNCryptedBox(CommonUtil.isNotEmpty(comment));
        file.getProperties().parseFromPolicy();
        file.setHash(hash);
        CloudFileService service = CloudFileService.from(context);
        service.save(file);
    }

    /**
     * Resets security level, sensitivity, policy and organization flag on the stored row found by
     * path. It writes them back to every row with that path through a bound selection argument.
     * Nothing happens when no row is found.
     */
    private void clearFileSecurity(Context context, String path){
        CloudFileService service = CloudFileService.from(context);
        CloudFile file = service.findFileByPath(path);
        if(file!=null) {
            file.getProperties().setSecurityLevel(Properties.SecurityLevel.NONE);
            file.getProperties().setSensetivity(Properties.Sensitivity.NONE);
            file.getProperties().setPolicy("");
            file.getProperties().setIsOrganization(false);
            file.setNCryptedBox(false);
            final String where = NccContent.CloudStorage.Columns.PATH.getName() + "= ?";
            String[] selectionArgs = {path};
            ContentResolver resolver = context.getContentResolver();
            resolver.update(NccContent.CloudStorage.CONTENT_URI, file.toContentValues(), where, selectionArgs);
        }

    }

    /**
     * Reads message."operator-identity-id". optString gives an empty string when the key is
     * absent. Malformed JSON or a missing "message" object is logged and yields null.
     */
    private String getOperatorIdentityFromJson(String data){
        String operatorIdentityID = null;
        try {
            JSONObject json = new JSONObject(data);
            JSONObject message = json.getJSONObject("message");
            operatorIdentityID = message.optString("operator-identity-id");
        } catch (JSONException exception) {
            L.e(TAG, exception);
        }
        return operatorIdentityID;
    }
}
