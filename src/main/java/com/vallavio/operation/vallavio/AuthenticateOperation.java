/*
 * Sends a login and password to the server's authenticate endpoint as JSON and returns two flags
 * from the reply in a Bundle. execute reads both parameters from the Request and hands them to
 * authenticate. authenticate wraps the credentials, the app version and the base class's auth info
 * in a versioned envelope and posts it through NccNetworkConnection. A non-zero error code in the
 * reply becomes an NccRequestException, and any JSON problem becomes a DataException.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.NccApplication;
import com.vallavio.config.WSConfig;
import com.vallavio.exception.NccRequestException;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.D;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateOperation  extends BaseOperation {
	public static final String TAG = "AuthenticateOperation";

	public static final String PARAM_LOGIN = "AuthenticateOperation/param login";
	public static final String PARAM_PASSWORD = "AuthenticateOperation/param pass";

	public static final String RESULT_VALIDATED = "AuthenticateOperation/result validated";
	public static final String RESULT_ACTIVE = "AuthenticateOperation/result active";



	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		// The base class's execute runs before the request parameters are read.
		super.execute(context, request);
		String login = request.getString(PARAM_LOGIN);
		String pass = request.getString(PARAM_PASSWORD);

		// Index 0 is the validated flag and index 1 the active flag, the same order in which
		// authenticate builds the array.
		boolean[] results = authenticate(context, login, pass);
		Bundle bundle = new Bundle();
		bundle.putBoolean(RESULT_VALIDATED, results[0]);
		bundle.putBoolean(RESULT_ACTIVE, results[1]);
		return bundle;
	}

	/**
	 * Builds the request envelope, posts it and reads the "validated" and "is_active" booleans
	 * from the reply's nested "message" object.
	 */
	public boolean[] authenticate(Context context, String login, String pass) throws DataException, ConnectionException, NccRequestException {
		JSONObject json = new JSONObject();
		try {
			json.put("debug", D.isDebug());
			json.put("message-type", "user/authenticate/");
			json.put("ver", "1.0");

			JSONObject message = new JSONObject();
			message.put("username", login);
			message.put("password", pass);
			message.put("app-version", NccApplication.VERSION);

			JSONObject authInfo = getAuthInfo();
			json.put("auth-info", authInfo);
			json.put("message", message);

			NetworkConnection.ConnectionResult connectionResult = NccNetworkConnection.execute(context, WSConfig.BASE + "api/2.0/user/authenticate/", json.toString());

			JSONObject json_res = new JSONObject(connectionResult.body);
			// optInt gives 0 when "error-code" is absent, so a reply without it is treated as
			// success.
			int error_code = json_res.optInt("error-code");
			if (error_code != 0) {
				throw new NccRequestException(error_code);
			}

			// getJSONObject and getBoolean throw JSONException when a key is missing, and that
			// surfaces as DataException below.
			json_res = json_res.getJSONObject("message");
			return new boolean[]{
					json_res.getBoolean("validated"),
					json_res.getBoolean("is_active")
			};

		} catch (JSONException e) {
			// The JSONException is dropped, so the DataException carries no cause.
			throw new DataException();
		}
	}
}
