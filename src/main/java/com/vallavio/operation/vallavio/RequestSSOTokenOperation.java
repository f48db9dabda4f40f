/*
 * Requests a single sign-on token for an email address. execute posts the address to the
 * sso/request-token endpoint and maps the reply's error code to an exception, continuing only on
 * zero. It then stores the returned token and email in local storage and returns the
 * Base64-decoded HTML for display. Storage is updated before the HTML is decoded, so a decoding
 * failure still leaves the new token and email saved. Malformed JSON or a missing field becomes a
 * DataException carrying the parser message.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.exception.NccRequestException;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.L;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestSSOTokenOperation extends BaseOperation {
    public static final String TAG = RequestSSOTokenOperation.class.getSimpleName();

    /** input parameter email to request */
    public final static String PARAM_EMAIL = "PARAM_EMAIL";

    /** output parameter localized content to show by webview*/
    public final static String RESULT_HTML = "RESULT_HTML";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        String paramMail = request.getString(PARAM_EMAIL);
        JSONObject jo = new JSONObject();
        try {
            jo.put("auth-info", getAuthInfo());
            jo.put("ver", "1.0");
            jo.put("message-type", "sso/request-token/");

            JSONObject msg = new JSONObject();
            msg.put("email-address", paramMail);
            jo.put("message", msg);

            JSONObject retJo = executeAPICall(context, WSConfig.BASE + "api/2.0/sso/request-token/", jo.toString());

            // getInt throws when error-code is missing, so a reply without it fails as a
            // DataException through the outer catch rather than counting as success.
            int errorCode = retJo.getInt("error-code");

            switch (errorCode)
            {
                case 0:
                    break;
                // Code 38 is passed on unchanged, 41 maps to SSO_INFO_NOTFOUND, and any other
                // nonzero code becomes a DataException.
                case 38:
                    throw new NccRequestException(38);
                case 41:
                    throw new NccRequestException(NccRequestException.SSO_INFO_NOTFOUND);

                default:
                    throw new DataException("Error code: " + errorCode);
            }

            // These reads run only for error code 0; each getString throws JSONException if its
            // field is absent, which becomes a DataException before anything is stored.
            JSONObject message = retJo.getJSONObject("message");

            String email = message.getString("email-address");
            String ssoToken = message.getString("sso-token");
            String html = message.getString("html");

            getLocalStorage().setSSOToken(ssoToken);
            getLocalStorage().setEmail(email);

            // The html field holds Base64 text; the decoded bytes are read as UTF-8 to build the
            // string returned under RESULT_HTML.
            byte[] data = Base64.decode(html, Base64.DEFAULT);
            String decodedHTML;
            try {
                decodedHTML = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                L.e(TAG, e);
                throw new DataException(e.getMessage());
            }

            L.d(TAG, "email: " + email);
            L.d(TAG, "html: " + html);

            Bundle bundle = new Bundle();
            bundle.putString(RESULT_HTML, decodedHTML);
            return bundle;

        } catch (JSONException e) {
            L.e(TAG, e);
            throw new DataException(e.getMessage());
        }
    }
}
