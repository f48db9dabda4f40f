/*
 * Uploads the locally stored PIN to the set-identity-pin endpoint inside a message carrying the
 * debug flag, version and auth info, and returns null. The request carries no parameters, so the
 * PIN must already be saved in local storage before this runs. A JSONException while building the
 * body is logged, and in that case the API call is skipped.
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

public class SetCentralizedPinOperation extends BaseOperation {
    public static final String TAG = SetCentralizedPinOperation.class.getSimpleName();

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        JSONObject jo = new JSONObject();
        try {
            jo.put("debug", D.isDebug());
            jo.put("ver", "1.0");

            JSONObject msg = new JSONObject();
            msg.put("pin", getLocalStorage().getPin());
            jo.put("auth-info", getAuthInfo());

            jo.put("message", msg);

            executeAPICall(context, WSConfig.BASE + "api/2.0/user/set-identity-pin/", jo.toString());

        } catch (JSONException e) {
            L.e(TAG, e);
        }

        return null;
    }
}
