/*
 * Turns a folder into a secure shared folder. It creates a new storage key and builds a policy
 * around it for the chosen identity and sensitivity. It sends the key to the server through
 * SendShareFolderKeyOperation and calls removeSysNCryptedFiles on the folder. It then makes the
 * folder private with that policy through MakeFolderPrivateOperation and returns the policy XML.
 * The steps run in order on the calling thread, so an exception while sending the key leaves the
 * folder untouched.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;

public class MakeFolderSecureShareOperation extends BaseOperation {
    public static final String TAG = "MakeFolderSecureShareOperation";
    public static final String PROVIDER = "dropbox";

    public static final String PARAM_FOLDER = TAG + "/param folder";
    public static final String PARAM_IDENTITY_ID = TAG + "/param identity id";
    public static final String PARAM_SENSITIVITY = TAG + "/param sensitivity";

    public static final String RESULT_POLICY = TAG + "/result policy";

    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        super.execute(context, request);
        CloudFile cFolder = request.getParcelable(PARAM_FOLDER);
        String identityID = request.getString(PARAM_IDENTITY_ID);
        // Sensitivity defaults to 0 when the request carries none.
        int sensitivity = 0;

        if (request.contains(PARAM_SENSITIVITY)) {
            sensitivity = request.getInt(PARAM_SENSITIVITY);
        }

        if (identityID == null) {
            // A null identity id falls back to the current identity from local storage.
            identityID = getLocalStorage().getCurrentIdentityID();
        }
        IdentityService identityService = IdentityService.from(context);
        Identity identity = identityService.getIdentityByID(identityID);
        // A fresh storage key is made on every call, so sharing the same folder again gives it a
        // new key.
        NccKey key = KeyStorage.createStorageKey();

        FolderPolicy sharedPolicy = FolderPolicy.create(context, key, identity);
        sharedPolicy.sensivity = sensitivity;

        Request sendKeyRequest = CloudProviderRequestFactory.sendShareFolderKey(key,
                sharedPolicy.folderID, PROVIDER + ":/" + cFolder.getPath(), cFolder.getName(),
                identityID);

        new SendShareFolderKeyOperation().execute(context, sendKeyRequest);

        // Runs after the key was sent and before the new policy and readme are uploaded.
        removeSysNCryptedFiles(context, cFolder.getPath());
        Request makeFolderPrivate = CloudProviderRequestFactory.makeFolderPrivateWithPolicy(cFolder,
                sharedPolicy);

        // The XML that MakeFolderPrivateOperation returns is discarded; the result below
        // serialises the same policy again.
        new MakeFolderPrivateOperation().execute(context, makeFolderPrivate);



        Bundle resultBundle = new Bundle();
        resultBundle.putString(RESULT_POLICY, sharedPolicy.toXml());
        return resultBundle;
    }
}
