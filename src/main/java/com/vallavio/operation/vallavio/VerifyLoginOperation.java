/*
 * Associates this device with an account. It builds an AssociateMachine request with the device
 * state, the email and password from the request, a device label, the platform and the OS version,
 * then posts it to the associate endpoint. A zero error code returns the raw response JSON as a
 * string under RESULT. A non-zero code raises NccRequestException, and JSON problems become
 * DataException.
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
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyLoginOperation extends BaseOperation
{
    public static final String TAG = "VerifyLoginOperation";

    /**
     * Keys read from the incoming Request; RESULT is the key of the returned bundle entry.
     */
    public static final String PARAM_EMAIL    = "PARAM_EMAIL";
    public static final String PARAM_PASSWORD = "PARAM_PASSWORD";
    public static final String RESULT         = "PARAM_RESULT";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException
    {
        super.execute(context, request);

        // Get the request settings
        String email = request.getString(PARAM_EMAIL);
        String password = request.getString(PARAM_PASSWORD);

        try
        {
            JSONObject jsonRequest = generateRequestJSON("AssociateMachine");
            addDeviceState(jsonRequest);
            // If the generated request has no message object, this throws JSONException, which
            // becomes a DataException.
            JSONObject message = jsonRequest.getJSONObject("message");
            message.put("computername", "Android - " + CommonUtil.getDeviceName());
            message.put("email", email);
            message.put("password", password);
            message.put("name", "Name");
            message.put("platform", "Android");
            message.put("os-version", getOSVersion());

            JSONObject res = executeAPICall(context, WSConfig.BASE + "api/2.0/device/associate/", jsonRequest.toString());
            int errorCode = res.getInt("error-code");

            if (errorCode != 0)
            {
                // The exception carries the server's error code for the caller.
                throw new NccRequestException(errorCode);
            }

            Bundle bundle = new Bundle();
            bundle.putString(RESULT, res.toString());

            return bundle;
        }
        catch (JSONException e)
        {
            L.e(TAG, e);
            // The cause is only logged; the thrown DataException carries no message.
            throw new DataException();
        }
    }

}
