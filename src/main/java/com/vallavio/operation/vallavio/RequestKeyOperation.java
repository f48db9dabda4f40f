/*
 * Sends a request for the key named by PARAM_KEY to the key/request endpoint, tagged with the
 * personal identity id, and reports the outcome as a boolean under RESULT_SUCCESS. Any exception
 * inside the try, whether from JSON handling, the API call or the identity lookup, is logged and
 * leaves the result false instead of propagating.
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
import com.vallavio.model.Identity;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.L;

import org.json.JSONObject;

public class RequestKeyOperation extends BaseOperation {
    public static final String TAG = "RequestKeyOperation";
    public static final String PARAM_KEY = "param key";
    public static final String RESULT_SUCCESS = "result success";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        super.execute(context, request);

        JSONObject jo = new JSONObject();
        boolean status=false;
        try {
            jo.put("auth-info", getAuthInfo());
            JSONObject msg = new JSONObject();

            String pKeyID = request.getString(PARAM_KEY);
            msg.put("key-id", pKeyID);

            Identity identity = IdentityService.from(context).getPersonalIdentity();
            // With no personal identity stored, an empty identity-id is sent rather than throwing.
            msg.put("identity-id", identity == null ? "" : identity.getIdentityId());

            jo.put("message", msg);

            JSONObject retJo = executeAPICall(context, WSConfig.BASE + "api/2.0/key/request/",
                    jo.toString());
            // status stays false when the reply has no status field; getBoolean throws if the
            // value cannot be read as a boolean, and the catch below turns that into false as
            // well.
            if(retJo.has("status"))
                status = retJo.getBoolean("status");

            L.d(TAG, retJo.toString());
        }
        catch (Exception e) {
            L.e(TAG, e);
        }
        Bundle res = new Bundle();
        res.putBoolean(RESULT_SUCCESS, status);

        return res;
    }

}
