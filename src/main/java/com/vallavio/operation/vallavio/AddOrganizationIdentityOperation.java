/*
 * Sends an add-organization-identity request for the current user to the web service. The JSON
 * envelope holds the debug flag, the message type, version "1.0", auth info from the base class,
 * and a message with the organization id, email and SSO token. It is posted to WSConfig.BASE
 * followed by the endpoint path. The response body is only logged and the method returns null. Any
 * exception thrown while building or sending the request is rethrown as a DataException carrying
 * the original message.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.D;
import com.vallavio.util.L;

import org.json.JSONObject;

public class AddOrganizationIdentityOperation extends BaseOperation {

    public static final String PARAM_ORGANIZATION_ID = "PARAM_ORGANIZATION_ID";
    public static final String PARAM_EMAIL = "PARAM_EMAIL";
    public static final String PARAM_SSO_TOKEN = "PARAM_SSO_TOKEN";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        // The base execute runs before the parameters are read; its return value is discarded.
        super.execute(context, request);

        int organizationId = request.getInt(PARAM_ORGANIZATION_ID);
        String email = request.getString(PARAM_EMAIL);
        String ssoToken = request.getString(PARAM_SSO_TOKEN);

        try {
            JSONObject root = new JSONObject();
            root.put("debug", D.isDebug());
            root.put("message-type", "user/add-organization-identity/");
            root.put("ver", "1.0");

            JSONObject message = new JSONObject();
            message.put("organization-id", organizationId);
            message.put("email", email);
            message.put("sso-token", ssoToken);

            // Auth info sits at the root next to "message", not inside it.
            root.put("auth-info", getAuthInfo());
            root.put("message", message);

            L.d(WSConfig.TAG, "-> AddOrganizationIdentityOperation:api/2.0/user/add-organization-identity/: " + root.toString());

            // The request body is the JSON envelope serialized as a string.
            NetworkConnection.ConnectionResult response = NccNetworkConnection.execute(context,
                    WSConfig.BASE + "api/2.0/user/add-organization-identity/",
                    root.toString());

            L.d(WSConfig.TAG, "<- AddOrganizationIdentityOperation:api/2.0/user/add-organization-identity/: " + response.body);

        } catch (Exception e) {
            // A JSON error and a network failure, including a ConnectionException, both end here
            // and leave as a DataException.
            L.e(TAG, e);

            throw new DataException(e.getMessage());
        }

        // The caller gets no result bundle; success means only that no exception was thrown.
        return null;
    }

}
