package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.exception.NccRequestException;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;

/** Operation to reauthenticate on server.
 */
public class ReAuthenticateOperation extends BaseOperation {
    public static final String TAG = "ReAuthenticateOperation";
    
    /** input parameter login */
    public final static String PARAM_LOGIN = "ReAuthenticateOperation/param login";

    /** input parameter password */
    public final static String PARAM_PASSWORD = "ReAuthenticateOperation/param password";

    /**
     * Logs in again with new credentials and then validates the resulting token.
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);
        
        String login = request.getString(PARAM_LOGIN);
        String pass = request.getString(PARAM_PASSWORD);

        reAuthenticate(context, login, pass);

        // Returns no bundle; failures are reported only through exceptions.
        return null;
    }
    /**
     * @throws ConnectionException
     * @throws com.foxykeep.datadroid.exception.DataException
     * @throws CustomRequestException
     * @throws NccRequestException if authentication fails
     */
    public void reAuthenticate(Context context, String login, String pass) throws ConnectionException,
            DataException, CustomRequestException {
        //1. Authenticate with new password
        if(!new AuthenticateOperation().authenticate(context, login, pass)[0]) {
            // Token validation runs only after the authentication step succeeds; a failed login
            // throws FORBIDDEN_ERROR_CODE and validation is skipped.
            throw new NccRequestException(NccRequestException.FORBIDDEN_ERROR_CODE);
        }
        // 2. Validate token against server
        Request requestValidateToken = CloudProviderRequestFactory.validateToken();
        new ValidateTokenOperation().execute(context, requestValidateToken);
    }
    
}
