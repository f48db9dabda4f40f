/*
 * Asks the API for an upload token for a log file, sending its name, description and size with the
 * auth info and the debug flag. The token comes from the response's "message" object and is
 * returned under RESULT_UPLOAD_TOKEN.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.D;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLogUploadKeyOperation extends BaseOperation {
    public static final String TAG = GetLogUploadKeyOperation.class.getSimpleName();

    public static final String PARAM_NAME = "GetLogUploadKeyOperation.PARAM_NAME";
    public static final String PARAM_DESCRIPTION = "GetLogUploadKeyOperation.PARAM_DESCRIPTION";
    public static final String PARAM_SIZE = "GetLogUploadKeyOperation.PARAM_SIZE";

    public static final String RESULT_UPLOAD_TOKEN = "RESULT_UPLOAD_TOKEN";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        String name = request.getString(PARAM_NAME);
        String description = request.getString(PARAM_DESCRIPTION);
        long size = request.getLong(PARAM_SIZE);

        String uploadToken = null;

        // The envelope is built here field by field, with version "1.0", rather than taken from
        // generateRequestJSON.
        JSONObject root = new JSONObject();
        try {
            root.put("debug", D.isDebug());
            root.put("ver", "1.0");

            JSONObject message = new JSONObject();
            message.put("name", name);
            message.put("description", description);
            message.put("size", size);

            root.put("auth-info", getAuthInfo());
            root.put("message", message);

            String url = WSConfig.BASE + "api/2.0/device/log-upload-key/";
            JSONObject jsonObject = executeAPICall(context, url, root.toString());
            // The token is read straight from the response message; the response's "error-code" is
            // not read in this method.
            message = jsonObject.getJSONObject("message");
            uploadToken = message.getString("upload-token");

        } catch (JSONException ex) {
            // JSON errors are only logged, so the method still returns a bundle and its token is
            // null; callers have to check for null.
            L.e(TAG, ex);
        }

        Bundle data = new Bundle();
        data.putString(RESULT_UPLOAD_TOKEN, uploadToken);
        return data;

    }
}
