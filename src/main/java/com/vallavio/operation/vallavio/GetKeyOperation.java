/*
 * Fetches a key by ID through the "GetKey" process call for an identity, which is the current
 * identity when none is given. On success the key is parsed into NccKey and saved to KeyStorage,
 * and its "key-data" is returned. The bundle also echoes the file and mail parameters and holds
 * the full response text. Error code 13 removes the cached key and raises a forbidden
 * NccRequestException; other nonzero codes raise a DataException.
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
import com.vallavio.model.NccKey;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.storage.KeyStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GetKeyOperation extends BaseOperation {

    public static final String TAG = GetKeyOperation.class.getSimpleName();

    public static final String PARAM_KEY_ID = "com.vallavio.operation.vallavio.GetKeyOperation.PARAM_KEY_ID";
    public static final String PARAM_FILE = "com.vallavio.operation.vallavio.GetKeyOperation.PARAM_FILE";
    public static final String PARAM_MAIL = "com.vallavio.operation.vallavio.GetKeyOperation.PARAM_MAIL";
    public static final String PARAM_IDENTITY = "com.vallavio.operation.vallavio.GetKeyOperation.PARAM_IDENITY";

    public static final String RESULT_FILE = "com.vallavio.operation.vallavio.GetKeyOperation.RESULT_FILE";
    public static final String RESULT_KEY = "com.vallavio.operation.vallavio.GetKeyOperation.RESULT_KEY";
    public static final String RESULT_DATA = "com.vallavio.operation.vallavio.GetKeyOperation.RESULT_DATA";
    public static final String RESULT_MAIL = "com.vallavio.operation.vallavio.GetKeyOperation.RESULT_MODE";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        super.execute(context, request);

        String paramKeyID = request.getString(PARAM_KEY_ID);
        String paramFile = request.getString(PARAM_FILE);
        boolean paramMail = request.getBoolean(PARAM_MAIL);
        String paramIdentity = request.getString(PARAM_IDENTITY);

        // A null or empty identity falls back to the current identity ID in local storage.
        if(CommonUtil.isEmpty(paramIdentity)){
            paramIdentity = getLocalStorage().getCurrentIdentityID();
        }

        L.d(TAG, "execute with paramKeyId: " + paramKeyID + ", paramFile: " + paramFile);

        String keyData = null;

        // Starts as an empty object, replaced by the API call's response.
        JSONObject response = new JSONObject();
        try {

            // The envelope from generateRequestJSON must contain a "message" object; if it does
            // not, getJSONObject throws and the call ends as a DataException.
            JSONObject json = generateRequestJSON("GetKey");

            JSONObject message = json.getJSONObject("message");
            message.put("identity-id", paramIdentity);
            message.put("key-id", paramKeyID);

            String url = WSConfig.BASE + "api/1.0/process/";
            response = executeAPICall(context, url, json.toString());

            // A response without "error-code" throws JSONException, which is turned into a
            // DataException below.
            int errorCode = response.getInt("error-code");
            if (errorCode != 0) {
                switch (errorCode) {
                    case 13: {

                        // The cached key is removed before the exception is thrown, so a later
                        // lookup will not find this key in KeyStorage.
                        KeyStorage.getInstance().removeKeyFromStorage(paramKeyID);

                        if(response.has("error-details")) {
                            JSONObject details = response.optJSONObject("error-details");

                            // When "error-details" is present, its "code" and "description" are
                            // passed on with the forbidden error; optInt and optString give 0 and
                            // "" for missing fields.
                            throw new NccRequestException(NccRequestException.FORBIDDEN_ERROR_CODE, details.optInt("code"),
                                    details.optString("description"));
                        } else {
                            throw new NccRequestException(NccRequestException.FORBIDDEN_ERROR_CODE);
                        }
                    }
                    default: {
                        // Any other nonzero code is reported with the code in the message, for
                        // example "error code: 7".
                        throw new DataException("error code: " + errorCode);
                    }

                }
            } else {
                // The key is stored before "key-data" is read. If that field is missing, the key
                // stays saved and a data error follows.
                NccKey key = NccKey.fromJSON(response.getJSONObject("message"));
                KeyStorage.getInstance().addKeyToStorage(key).save();
                JSONObject messageObj = response.getJSONObject("message");
                keyData = messageObj.getString("key-data");
            }

        } catch (JSONException e) {
            // A malformed response is reported as a data error.
            L.e(TAG, e);
            throw new DataException("" + e);
        }

        Bundle data = new Bundle();
        data.putString(RESULT_FILE, paramFile);
        data.putString(RESULT_KEY, keyData);
        // RESULT_DATA holds the whole response JSON as text, including the envelope fields, not
        // only the key.
        data.putString(RESULT_DATA, response.toString());
        data.putBoolean(RESULT_MAIL, paramMail);

        return data;
    }
}
