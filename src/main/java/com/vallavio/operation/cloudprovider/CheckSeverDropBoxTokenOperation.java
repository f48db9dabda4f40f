/*
 * Fetches an auto-login HTML page for the user's cloud account from the web portal and returns it
 * decoded. The JSON reply carries the page as Base64 text in autologin_html. execute returns a
 * Bundle holding the decoded page under RESULT_HTML, or null when the emptiness check below
 * rejects the result.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.os.Bundle;
import android.support.util.Base64;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.D;
import com.vallavio.util.L;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckSeverDropBoxTokenOperation extends BaseOperation {

    public static final String RESULT_HTML = "result html";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException,
            DataException, CustomRequestException {
        super.execute(context, request);
        JSONObject postContent = new JSONObject();
        try {
            postContent.put("debug", D.isDebug());
            postContent.put("message-type", "GetKey");
            postContent.put("ver", "1.0");
            JSONObject message = new JSONObject();
            message.put("cloudprovider", "dropbox");
            message.put("authtoken", getLocalStorage().getAuthToken());
            postContent.put("auth-info", getAuthInfo());
            postContent.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new DataException();
        }
        final String uid = LocalStorage.getInstance().getDropBoxUserID();
        // The stored user ID is inserted into the path as is.
        String url = WSConfig.BASE + "cloudwebportal/api/v1/providers/dropbox/uids/" + uid + "/?autologin=true";

        NetworkConnection.ConnectionResult response = executeGet(url, null);

        String resultHtml = null;
        // Only a 200 response is parsed. Other statuses and unparseable bodies leave resultHtml
        // null, and optString gives an empty string when the field is absent.
        if(response.code == HttpURLConnection.HTTP_OK) {
            try {
                final JSONObject json = new JSONObject(response.body);
                resultHtml = json.optString("autologin_html");
            } catch (JSONException e) {
                L.e(TAG, e);
            }
        }

        if (CommonUtil.isEmpty(resultHtml)) {
            return null;
        }

        L.d(TAG, String.valueOf(response.code));

        // The decoded bytes are read as UTF-8, a charset every Java platform must support, so the
        // catch below exists only for the checked exception.
        byte[] decodedByte = Base64.decode(resultHtml.getBytes(), 0);
        String decodedHTML = null;
        try {
            decodedHTML = new String(decodedByte, "UTF-8");
            final Bundle bundle = new Bundle();
            bundle.putString(RESULT_HTML, decodedHTML);
            return bundle;
        } catch (UnsupportedEncodingException e) {
            L.e(TAG, e);
            throw new DataException(e.getMessage());
        }
    }
}
