/*
 * Validates the stored SSO token and email with the server and, on success, turns the returned
 * identity into a local login. Depending on the associate flag, it either runs
 * ValidateTokenOperation and reports RESULT_RE_AUTHENTICATE, or it takes the login path. That path
 * derives an SSO password through the native library, registers the account and its organization
 * identity when the server reports it unregistered, and logs in through AssociateOperation. The
 * returned bundle holds one of the RESULT_* codes under RESULT, plus the email when the caller
 * must act further.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.ErrorCode;
import com.vallavio.config.WSConfig;
import com.vallavio.exception.NccRequestException;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateSSOTokenOperation extends BaseOperation {

	/**
	 * Boolean request flag. When it is absent the password login path is taken; only an explicit
	 * false switches to plain token validation.
	 */
	public static final String PARAM_ASSOCIATE = "ValidateSSOTokenOperation/param associate";
	public static final String TAG = ValidateSSOTokenOperation.class.getSimpleName();

	public static final String RESULT_EMAIL = "RESULT_EMAIL";
	public static final String RESULT = "RESULT";
	/**
	 * Values stored under RESULT in the returned bundle.
	 */
	public static final int RESULT_REQUIRE_PASSWORD = 1;
	public static final int RESULT_LOGINED = 2;
	public static final int RESULT_RE_AUTHENTICATE = 3;

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		super.execute(context, request);

		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("auth-info", getAuthInfo());

			jsonObject.put("ver", "1.0");

			jsonObject.put("message-type", "sso/validate-token/");

			// message: object
			JSONObject jsonObjectMessage = new JSONObject();

			jsonObjectMessage.put("email-address", getLocalStorage().getEmail());
			jsonObjectMessage.put("sso-token", getLocalStorage().getSSOToken());

			jsonObject.put("message", jsonObjectMessage);

			String URL_API = WSConfig.BASE + "api/2.0/sso/validate-token/";

			JSONObject response = executeAPICall(context, URL_API,
					jsonObject.toString());
			int errorCode = response.getInt("error-code");

			if (errorCode == 0) {

				JSONObject message = response.getJSONObject("message");
				message.optString("email-address");
				String ncckey = message.optString("ncckey");
				String nccid = message.optString("uid");
				String firstName = message.optString("firstname");
				message.optString("service-token");
				String lastName = message.optString("lastname");
				boolean registered = message.optBoolean("registered");
				int organizationId = message.optInt("organization-id");
				message.optString("personal-email");
				message.optString("message-id");
				String sso_token = message.optString("sso-token");
				String email = message.optString("email");

				boolean needReAuthenticate = true;
				if (request.contains(PARAM_ASSOCIATE)) {
					needReAuthenticate = request
							.getBoolean(PARAM_ASSOCIATE);
				}

				String strPassword;

				if (!needReAuthenticate) {
					Request validateTokenRequest = CloudProviderRequestFactory
							.validateToken();
					new ValidateTokenOperation().execute(context,
							validateTokenRequest);

					Bundle bundle = new Bundle();
					bundle.putInt(RESULT, RESULT_RE_AUTHENTICATE);
					bundle.putString(RESULT_EMAIL, email);
					return bundle;

				} else {
					// The native password is keyed by the user id, with the organization id
					// appended only when that id is positive: uid "u1" with organization 7 gives
					// "u1@7", and with 0 it stays "u1".
					String nccID_OrgID = nccid;
					if (organizationId > 0) {
						nccID_OrgID += "@" + organizationId;
					}
					strPassword = NccClientAndroid.generateSSOPassword(ncckey,
							nccID_OrgID);
					if (strPassword.length() == 0) {
						throw new DataException("Can't generate SSO Password");
					}

					// Sign-up and identity creation failures are only logged, so the login below
					// is attempted regardless of their outcome.
					if (!registered) {
						L.d(TAG, "require registration...");
						// The display name puts the last name first.
						String displayName = lastName + " " + firstName;
						// SignUp with SSO

						Request signUpRequest = CloudProviderRequestFactory.signUp(
								displayName, email, strPassword, firstName,
								lastName);
						SignUpOperation signUpOperation = new SignUpOperation();
						try {
							signUpOperation.execute(context, signUpRequest);
						} catch (Exception e) {
							L.e(TAG, e);
						}
						Request requestCreateIdentity = CloudProviderRequestFactory
								.addOrganizationIdentity(organizationId, email,
										sso_token);
						AddOrganizationIdentityOperation addOrganizationIdentityOperation = new AddOrganizationIdentityOperation();
						try {
							addOrganizationIdentityOperation.execute(context, requestCreateIdentity);
						} catch (Exception e) {
							L.e(TAG, e);
						}

					}
					AssociateOperation associateOperation = new AssociateOperation();

					Request loginRequest = CloudProviderRequestFactory.login(email,
							strPassword);
					try {
						// The associate result is reused as the returned bundle and tagged
						// RESULT_LOGINED.
						Bundle b = associateOperation.execute(context, loginRequest);
						b.putInt(RESULT, RESULT_LOGINED);
						return b;

					} catch (Exception e) {
						L.e(TAG, e);
						if (e instanceof NccRequestException) {
							NccRequestException nccRequestException = ((NccRequestException) e);
							int errCode = nccRequestException.getErrorCode();
							// These two login error codes become RESULT_REQUIRE_PASSWORD, so the
							// caller can ask the user for the password. Any other login failure
							// falls through to the final DataException.
							if (errCode == 42 || errCode == ErrorCode.ACCOUNT_NOTFOUND) { // error, try login from UI
								Bundle b = new Bundle();
								b.putInt(RESULT, RESULT_REQUIRE_PASSWORD);
								b.putString(RESULT_EMAIL, email);
								return b;

							}
						}
					}

				}

			} else if (errorCode == 42) {
				// This exception is not a JSONException, so it passes the catch below and reaches
				// the caller unchanged.
				throw new NccRequestException(NccRequestException.SSO_AUTHORIZATION_FAILED);
			} else {
				throw new DataException("Error code: " + errorCode);
			}

		} catch (JSONException e) {
			L.e(TAG, e);

			throw new DataException(e.getMessage());
		}

		// Reached only when the login failed with an exception other than the two codes handled
		// above.
		throw new DataException("Error...");
	}
}
