/*
 * Fetches the policy list from the policy/get endpoint and stores it. The request carries the
 * debug flag, the base class's auth info and an empty message, and only a response with error-code
 * 0 has its message.policies array passed to DaoPolicyService.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.D;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatePolicyOperation extends BaseOperation {

    public static final String TAG = "UpdatePolicyOperation";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        super.execute(context, request);

        JSONObject jsonObject = new JSONObject();

        // Every failure is swallowed, from building the JSON to the network call or a missing
        // response field, and the operation returns null whether or not anything was saved.
        try {
            jsonObject.put("debug", D.isDebug());

            JSONObject jsonObjectMessage = new JSONObject();

            jsonObject.put("auth-info", getAuthInfo());

            // message: object
            jsonObject.put("message", jsonObjectMessage);


            String URL_API = WSConfig.BASE + "api/2.0/policy/get/";

            JSONObject response = executeAPICall(context, URL_API, jsonObject.toString());
            int errorCode = response.getInt("error-code");

            if (errorCode == 0) {
                JSONArray jsonPolicies = response.getJSONObject("message").getJSONArray("policies");
                DaoPolicyService.getInstance(context).saveFromJSONArray(jsonPolicies);
            }
        } catch (Exception e) {}

        return null;
    }
}
