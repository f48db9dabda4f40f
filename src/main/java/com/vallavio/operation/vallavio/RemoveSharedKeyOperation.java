/*
 * Asks the server to remove a shared folder key. execute wraps a RemoveFolderKey message, holding
 * the caller's key id and a fresh GUID as message id, in an envelope with app version and auth
 * info, and posts it to the process endpoint. A nonzero error code in the reply becomes an
 * NccRequestException, JSON construction failures surface as DataException, and success returns
 * null.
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
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveSharedKeyOperation extends BaseOperation {
    public static final String TAG = "RemoveSharedKeyOperation";

    public final static String PARAM_KEY_ID = "RemoveSharedKeyOperation/param keyid";
    

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, 
            CustomRequestException {
        super.execute(context, request);

        JSONObject jo = new JSONObject();
        try {
            jo.put("app-version", getAppVersion(context));
            jo.put("auth-info", getAuthInfo());
            
            jo.put("debug", false);
            jo.put("ver", "1.0");
            jo.put("message-type", "RemoveFolderKey");

            JSONObject msg = new JSONObject();
            jo.put("message", msg);

            // If PARAM_KEY_ID is absent, getString yields null, and JSONObject.put with a null
            // value removes the mapping, so the message would go out without a key-id field.
            msg.put("key-id", request.getString(PARAM_KEY_ID));
            msg.put("message-id", CommonUtil.generateGUID());
            
            JSONObject retJo = executeAPICall(context, WSConfig.BASE + "api/1.0/process/",
                    jo.toString());      
            
            // optInt returns 0 when error-code is missing or not numeric, so a reply without that
            // field is treated as success.
            int errorCode = retJo.optInt("error-code");
            if(errorCode != 0) {
                throw new NccRequestException(errorCode);
            }
        } catch (JSONException e) {
            throw new DataException();
        }

        return null;
    }

}
