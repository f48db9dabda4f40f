/*
 * Registers a new user account in two server calls and stores the returned session details. First
 * it asks the key/generate endpoint for key data and passes it, with a fresh account ID, to
 * NccClientAndroid.getBackupKey, which returns a backup key string. It then posts that key,
 * together with the name, email and password from the request, to user/register. On success the
 * auth token, email and computer name go to local storage. The returned bundle reports whether
 * registration passed and echoes the email and password it used.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.exception.NccRequestException;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpOperation extends BaseOperation {

	public static final String TAG = SignUpOperation.class.getSimpleName();
	/**
	 * Keys read from the request; first and last name may be absent and then default to empty
	 * strings.
	 */
	public static final String PARAM_NAME = "com.vallavio.operation.vallavio.SignUpOperation.PARAM_NAME";
	public static final String PARAM_EMAIL = "com.vallavio.operation.vallavio.SignUpOperation.PARAM_EMAIL";
	public static final String PARAM_FIRST_NAME = "com.vallavio.operation.vallavio.SignUpOperation.PARAM_FIRST_NAME";
	public static final String PARAM_LAST_NAME = "com.vallavio.operation.vallavio.SignUpOperation.PARAM_LAST_NAME";
	public static final String PARAM_PASSWORD = "com.vallavio.operation.vallavio.SignUpOperation.PARAM_PASSWORD";

	/**
	 * Result key for a boolean that becomes true once the register call returns error code 0.
	 */
	public static final String KEY_RESULT = "com.vallavio.operation.vallavio.SignUpOperation.KEY_RESULT";

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {

		super.execute(context, request);

		// Braced upper-case UUID, e.g. {1B4E28BA-2FA1-11D2-883F-0016D3CCA427}; the same ID goes to
		// the native key call and is sent as key-id.
		String accountID = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
		String backKey = "";
		String result = "";
		try {
			JSONObject root = generateRequestJSON("key/generate/");

			JSONObject resultJSON = executeAPICall(context, WSConfig.BASE + "api/2.0/key/generate/", root.toString());

			// A non-zero code aborts the sign-up with NccRequestException before any register call
			// is made.
			int errorCode = resultJSON.getInt("error-code");
			if (errorCode != 0) {
				throw new NccRequestException(errorCode);
			}
			JSONObject messageJSONObject = resultJSON.getJSONObject("message");
			backKey = messageJSONObject.getString("key-data");

			if (backKey.length() > 0) {
				result = NccClientAndroid.getBackupKey(accountID, backKey);
				L.d(TAG, "result length: " + result.length());
			}
		} catch (JSONException e) {
			// A malformed response is only logged, so backKey and result stay empty and
			// registration still goes ahead with empty key fields.
			L.e(TAG, e);
		}

		// the native result holds the owner backup key and the key data, separated by a dashed line
		String[] results = result.split("\\n-----------------------------------------------------\\n");

		// With an empty result the split yields one empty element, so results[0] exists and
		// key-data below falls back to an empty string.
		boolean resultSignUp = false;

		String name = request.getString(PARAM_NAME);
		String email = request.getString(PARAM_EMAIL);
		String password = request.getString(PARAM_PASSWORD);

		// Bundle.getString returns null for a missing key; the names are replaced by empty strings
		// so the JSON always carries both fields.
		String firstName = (request.getString(PARAM_FIRST_NAME) == null ? "" : request.getString(PARAM_FIRST_NAME));
		String lastName = (request.getString(PARAM_LAST_NAME) == null ? "" : request.getString(PARAM_LAST_NAME));

		L.d(TAG, "name: " + name + "\nemail: " + email);

		try {
			JSONObject root = generateRequestJSON("user/register/");

			addDeviceState(root);

			root.put("message-id", "");

			JSONObject message = root.getJSONObject("message");
			JSONObject key = new JSONObject();
			// The key object carries results[1] as key-data, results[0] as owner-backup-key and
			// the server's own key text as key-data-pem.
			key.put("key-backupkey", 1);
			key.put("key-data", results.length > 1 ? results[1] : "");
			key.put("key-data-pem", backKey);
			key.put("key-id", accountID);
			key.put("key-label", "MyBackupKey");
			key.put("key-protected-key-value", "");
			key.put("owner-backup-key", results[0]);
			key.put("v2:key-type", 1);
			message.put("backup-key", key);
			message.put("app-version", getAppVersion(context));
			message.put("computername", "Android - " + CommonUtil.getDeviceName());
			message.put("firstname", firstName);
			message.put("email", email);
			message.put("invitation", "");
			message.put("lastname", lastName);
			message.put("name", name);
			message.put("os-version", getOSVersion());
			message.put("password", password);
			message.put("platform", "Android");
			// The email doubles as the username.
			message.put("username", email);

			JSONObject resultJSON = executeAPICall(context, WSConfig.BASE + "api/2.0/user/register/", root.toString());

			int errorCode = resultJSON.getInt("error-code");
			if (errorCode != 0) {
				throw new NccRequestException(errorCode);
			}

			// Set before the response message is read, so a JSONException while reading authtoken,
			// email or computername still reports success to the caller.
			resultSignUp = true;
			JSONObject messageJSONObject = resultJSON.getJSONObject("message");
			String authInfoAuthToken = messageJSONObject.getString("authtoken");
			String authInfoEmail = messageJSONObject.getString("email");
			String authInfoComputerName = messageJSONObject.getString("computername");

			// Local storage is written only when all three values are non-empty; otherwise the
			// stored values stay as they were.
			if (authInfoAuthToken != null && authInfoAuthToken.length() > 0 && authInfoEmail != null && authInfoEmail.length() > 0 && authInfoComputerName != null
					&& authInfoComputerName.length() > 0) {
				getLocalStorage().setAuthToken(authInfoAuthToken);
				getLocalStorage().setEmail(authInfoEmail);
				getLocalStorage().setComputerName(authInfoComputerName);
			}
		} catch (JSONException e) {
			L.e(TAG, e);
		}
		Bundle data = new Bundle();
		data.putBoolean(KEY_RESULT, resultSignUp);
		data.putString(PARAM_EMAIL, email);
		data.putString(PARAM_PASSWORD, password);
		return data;
	}
}
