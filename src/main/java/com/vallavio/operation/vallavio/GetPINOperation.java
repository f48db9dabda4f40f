/*
 * Gets the centralized PIN for the personal identity from the API. A returned PIN is saved in
 * LocalStorage and also returned under RESULT_PIN. A nonzero error code is thrown as an
 * NccRequestException carrying that code, and a malformed response is thrown as a DataException.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.D;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPINOperation extends BaseOperation {

    public static final String TAG = "GetPINOperation";
    
    public static final String RESULT_PIN = TAG + "/PIN";
    
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        super.execute(context, request);
        
        String pin = null;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("auth-info", getAuthInfo());
            jsonObj.put("debug", D.isDebug());
            jsonObj.put("ver", "1.0");

            JSONObject message = new JSONObject();
            // The personal identity is used every time, whatever identity is current in local
            // storage.
            String identityID = IdentityService.from(context).getPersonalIdentity().getIdentityId();
            message.put("identity-id", identityID);
            message.put("app-version", getAppVersion(context));
            
            jsonObj.put("message", message);
            
            String url = WSConfig.BASE + "api/2.0/identity/get-centralized-pin/";
            JSONObject response = executeAPICall(context, url, jsonObj.toString());

            int error_code = response.getInt("error-code");
            // The server's error code is passed on as is in the NccRequestException.
            if (error_code != 0) {
                throw new NccRequestException(error_code);
            }

            message = response.getJSONObject("message");
            // When the response has no "identity-pin", pin stays null, the stored PIN is left
            // unchanged, and RESULT_PIN holds null.
            if (message.has("identity-pin")) {
                pin = message.optString("identity-pin");
                
                LocalStorage.getInstance().setPin(pin);
            }
        } catch (JSONException e) {
            L.e(TAG, e);
            
            // A missing field or bad JSON ends as a DataException carrying the parser's message.
            throw new DataException(e.getMessage());
        }
        
        Bundle resultData = new Bundle();
        resultData.putString(RESULT_PIN, pin);
        
        return resultData;
    }

}
