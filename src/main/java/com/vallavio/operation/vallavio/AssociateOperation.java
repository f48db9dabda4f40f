/*
 * Links the device to an account from an email and password. Any existing local data is unlinked
 * first, then the login is verified by a nested operation. The JSON response gives the auth token,
 * user name, keys and policies, which are used to set up key storage and local storage. The token
 * is then validated, the forced-PIN policy applied and a default corporate identity chosen. The
 * result bundle carries whether key setup succeeded and the auth token.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.model.Policy;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssociateOperation extends BaseOperation {

    public static final String TAG = AssociateOperation.class.getSimpleName();

    /**
     * Request keys: the login credentials and an optional Messenger told once the login is
     * verified.
     */
    public static final String PARAM_EMAIL = "AssociateOperation.PARAM_EMAIL";
    public static final String PARAM_PASSWORD = "AssociateOperation.PARAM_PASSWORD";
    public static final String PARAM_MESSENGER = "AssociateOperation.PARAM_MESSENGER";

    /**
     * Result bundle keys for the auth token and the boolean login result.
     */
    public static final String KEY_AUTH_TOKEN = "AssociateOperation.KEY_AUTH_TOKEN";
    public static final String KEY_RESULT = "AssociateOperation.KEY_RESULT";

    /**
     * Message.what code sent to the request's Messenger once VerifyLoginOperation returns.
     */
    public static final int MSG_LOGIN_SUCCESS = 0;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);
        L.d(TAG, "unlink");
        // The previous account's data is removed before any new data is written.
        FileUtil.unlink(context);

        L.d(TAG, "login start");
        FileUtil.initialize(context.getApplicationContext());

        // login operation
        String paramEmail = request.getString(PARAM_EMAIL);
        String paramPassword = request.getString(PARAM_PASSWORD);
        Request loginRequest = CloudProviderRequestFactory.verifyLogin(paramEmail, paramPassword);
        VerifyLoginOperation loginOperation = new VerifyLoginOperation();
        Bundle res = loginOperation.execute(context, loginRequest);
        String loginResponse = res.getString("PARAM_RESULT");
        // Sent right after verification and before parsing, so a later parse or storage error
        // still follows this message.
        sendLoginSuccessed(request);

        String authToken = null;
        String accountName = null;

        String backupKey = "";
        String backupKeyId = "";
        List<NccKey> keysForStorageList = new ArrayList<NccKey>();
        // A JSON error (a response missing the token, name, keys or policies) fails the run as a
        // DataException before any storage is set up.
        try {
            JSONObject responseJSONObject = new JSONObject(loginResponse);
            JSONObject messageJSONObject = responseJSONObject.getJSONObject("message");
            authToken = messageJSONObject.getString("authtoken");
            accountName = messageJSONObject.getString("username");

            JSONArray jsonKeysArray = messageJSONObject.getJSONArray("keys");
            for (int i = 0; i < jsonKeysArray.length(); i++) {
                JSONObject key = jsonKeysArray.getJSONObject(i);
                // A missing flag reads as 0, so the key is treated as a normal key. With several
                // flagged keys, the last one wins. Its data falls back to the PEM field when
                // key-data is empty, and normal keys that NccKey.fromJSON rejects are skipped.
                int backupKeyValue = key.optInt("key-backupkey");
                if (backupKeyValue == 1) {
                    backupKeyId = key.getString("key-id");
                    backupKey = key.getString("key-data");
                    if (backupKey == null || CommonUtil.isEmpty(backupKey)) {
                        backupKey = key.getString("key-data-pem");
                    }
                } else {
                    NccKey nccKey = NccKey.fromJSON(key);
                    if (nccKey != null) {
                        keysForStorageList.add(nccKey);
                    }
                }
            }

            // store the account policies
            JSONArray jsonPoliciesArray = messageJSONObject.getJSONArray("policies");
            DaoPolicyService daoPolicyService = DaoPolicyService.getInstance(context);
            daoPolicyService.saveFromJSONArray(jsonPoliciesArray);
        } catch (JSONException e) {
            L.e(TAG, e);
            throw new DataException(e.getMessage());
        }
        
        boolean loginResult;
        String loginNDKRes = "";
        // Class-wide lock so concurrent runs of this operation do not interleave writes to local
        // and key storage; the token is written last, after the keys are saved.
        synchronized (AssociateOperation.class) {
            getLocalStorage().setComputerName("Android - " + CommonUtil.getDeviceName());  
            getLocalStorage().setEmail(paramEmail);
            getLocalStorage().setAccountName(accountName);
            
            // The returned status string decides the login result below.
            loginNDKRes = KeyStorage.getInstance().setup(context, accountName, paramPassword, backupKey, backupKeyId);
            
            for (int i = 0; i < keysForStorageList.size(); ++i) {
                KeyStorage.getInstance().addKeyToStorage(keysForStorageList.get(i));
            }
            KeyStorage.getInstance().save();            
            
            getLocalStorage().setAuthToken(authToken);
        }
        Request validateUpToDate = CloudProviderRequestFactory.validateToken(true);
        new ValidateTokenOperation().execute(context, validateUpToDate);

        
        // Success needs a user name and a setup status starting with "0", e.g. "0" or "0 ok" gives
        // true, "1" gives false.
        loginResult = accountName != null && loginNDKRes.startsWith("0");
        
        DaoPolicyService policyService = DaoPolicyService.getInstance(context);        
        final boolean isForcePINEnabled = policyService.isForcePINEnabled();
        // Under a forced-PIN policy, the device is set to unlink after failed PIN entries and the
        // attempt counter is set to 5.
        if (isForcePINEnabled) {
        	LocalStorage.getInstance().setUnlinkAfter5Fails(true);
        	LocalStorage.getInstance().setPinFailedAttempts(5);
        }
        
        setDefaultIdentity(context);
        
        Bundle result_bundle = new Bundle();
        result_bundle.putBoolean(KEY_RESULT, loginResult);
        result_bundle.putString(KEY_AUTH_TOKEN, authToken);
        return result_bundle;
    }

    public void sendLoginSuccessed(Request request) {
        Messenger messenger = request.getParcelable(PARAM_MESSENGER);
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = MSG_LOGIN_SUCCESS;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                L.e(TAG, e);
            }
        }

    }

    /**
     * Each enabled corporate identity overwrites the current identity, so the last enabled one in
     * the list wins. If there are no default policies or no enabled identities, the current
     * identity is left unchanged.
     */
    private void setDefaultIdentity(Context context) {
        List<Policy> polices = DaoPolicyService.getInstance(context).getDefaultCorporatePolicy();
        
        if (polices == null || polices.size() == 0) {
            return;
        } else {
            for (Policy policy : polices) {
                Identity corporateIdentity = IdentityService.from(context).getIdentityByCorporateID(policy.identityID);
                if (corporateIdentity == null || !corporateIdentity.isEnable()) {
                    continue;
                }
                String defIdentity = corporateIdentity.getIdentityId();
                LocalStorage.getInstance().setCurrentIdentity(defIdentity);
            }
        }
    }
    
    /**
     * Removes each shared key whose key-label equals the fixed label. A failing removal is printed
     * and the loop goes on to the next key.
     */
    private void delete(JSONArray jsonKeys, Context context) {
        for (int i = 0; i < jsonKeys.length(); i ++) {
            JSONObject k = jsonKeys.optJSONObject(i);
            if (k.optString("key-label").equals("FolderPassword:hi here")) {
                Request req = CloudProviderRequestFactory.removeSharedKey(k.optString("key-id"));
                try {
                    new RemoveSharedKeyOperation().execute(context, req);
                } catch (ConnectionException e) {
                    e.printStackTrace();
                } catch (DataException e) {
                    e.printStackTrace();
                } catch (CustomRequestException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
