/*
 * Shares a folder key with an identity through the process endpoint. execute looks up the identity
 * given by PARAM_IDENTITY_ID, then builds a ShareFolderKey message with the key's XML, id and
 * label plus the folder id and location, posts it and logs the filtered reply. The identity must
 * exist locally, otherwise a DataException is thrown before any JSON is built. A JSONException is
 * logged rather than rethrown, and execute returns null in every non-throwing outcome.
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
import com.vallavio.model.NccKey;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.D;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class SendShareFolderKeyOperation extends BaseOperation {
    public static final String TAG = "SendShareFolderKeyOperation";

    public final static String PARAM_KEY = "SendShareFolderKeyOperation/param key";
    public final static String PARAM_LABEL = "SendShareFolderKeyOperation/label";
    public final static String PARAM_FOLDER_ID = "SendShareFolderKeyOperation/param folder id";
    public final static String PARAM_FOLDER_LOC = "SendShareFolderKeyOperation/param folder path";
    public final static String PARAM_IDENTITY_ID = "SendShareFolderKeyOperation/identity id";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        // key is dereferenced below without a null check, so PARAM_KEY must hold an NccKey
        // parcelable.
        NccKey key = request.getParcelable(PARAM_KEY);

        JSONObject jo = new JSONObject();

        String identityID = request.getString(PARAM_IDENTITY_ID);


        Identity identity = IdentityService.from(context).getIdentityByID(identityID);

        if(identity == null) {
            throw new DataException("incorrect identityID in SendShareFolderKeyOperation");
        }

        try {
            jo.put("debug", D.isDebug());
            jo.put("message-type", "ShareFolderKey");
            jo.put("ver", "1.0");
            jo.put("message-id", CommonUtil.generateGUID());
            jo.put("app-version", CommonUtil.getPackageCode(context));
            jo.put("auth-info", getAuthInfo());

            JSONObject msg = new JSONObject();
            msg.put("enforce", true);
            msg.put("folder-id", request.getString(PARAM_FOLDER_ID));
            msg.put("folder-location", request.getString(PARAM_FOLDER_LOC));
            msg.put("identity-id", identityID);
            msg.put("key-data", key.toXML());
            msg.put("key-id", key.ID);
            // The label is prefixed, so a label of Work is sent as FolderPassword:Work.
            msg.put("key-label", "FolderPassword:" + request.getString(PARAM_LABEL));
            // owner-id is taken from the looked-up identity's account name, the same identity
            // whose id is sent as identity-id.
            msg.put("owner-id", identity.getAccountName());

            jo.put("message", msg);

            JSONObject retJo = executeAPICall(context, WSConfig.BASE + "api/1.0/process/",
                    jo.toString());
            L.d(TAG, L.filter(retJo.toString()));

        }
        catch (JSONException e) {
            L.e(TAG, e);
        }

        return null;
    }

}
