/*
 * Validates this device's token with the server and copies the returned account state onto the
 * device. The reply's message supplies keys, the device id, the PIN, offline timeouts and policy
 * versions; its active and disabled identities are merged into one list that replaces the stored
 * identity table. Favorites tied to disabled identities, and to company identities whose web kit
 * policy is enabled, are then deleted. Only when all of that succeeds does it record the launch
 * time and start sending queued actions. If Dropbox is linked, it also stores the Dropbox user id
 * and runs the favorite-file check.
 */
package com.vallavio.operation.vallavio;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.Identity;
import com.vallavio.operation.cloudprovider.CheckFavoriteFileOperation;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.CloudProviderService;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateTokenOperation extends BaseOperation {

    public static final String TAG = ValidateTokenOperation.class.getSimpleName();

    /**
     * Request key; when true, the personal identity found in the reply becomes both the personal
     * and the current identity.
     */
    public static final String SET_PERSONAL = "set personal";

    /**
     * Static, so shared by every instance; it stays 0 until a validation first gets past the JSON
     * handling without an exception.
     */
    public static long lastTimeLaunch = 0;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        L.d(TAG, "start validate token request");

        boolean setPersonal = request.getBoolean(SET_PERSONAL);
        try {
            JSONObject jsonRequest = generateRequestJSON("ValidateToken");
            addDeviceState(jsonRequest);
            JSONObject json = executeAPICall(context, WSConfig.BASE + "api/2.0/device/validate-token/", jsonRequest.toString());

            // A missing error-code makes getInt throw JSONException, which leaves through the
            // DataException below.
            int errorCode = json.getInt("error-code");
            // Stays empty when every active identity carries recovery-key-data; it is still handed
            // to importDisabledIdentities.
            String personalIdentityID = "";

            if (errorCode != 0)
                throw new DataException("Error: " + errorCode);

            JSONObject messageJSONObject = json.getJSONObject("message");

            importKeys(messageJSONObject);

            if (messageJSONObject.has("device-id")) {
                getLocalStorage().setDeviceID(messageJSONObject.getString("device-id"));
            }

            List<Identity> identityList = new ArrayList<Identity>();
            JSONArray identitiesJSONArray = messageJSONObject.getJSONArray("identities");
            for (int i = 0; i < identitiesJSONArray.length(); i++) {
                JSONObject identityJSONObject = identitiesJSONArray.getJSONObject(i);

                savePin(context, identityJSONObject);

                identityList.add(Identity.from(identityJSONObject));

                // An identity without recovery-key-data counts as personal; if several match, the
                // last one in the array wins.
                if (identityJSONObject.has("recovery-key-data") == false) // personal identity
                {
                    personalIdentityID = identityJSONObject.getString("id");

                    if (setPersonal) {
                        getLocalStorage().setPersonalIdentity(personalIdentityID);
                        getLocalStorage().setCurrentIdentity(personalIdentityID);
                    }
                }
            }

            // optJSONArray gives null when the key is absent, and each user of this array checks
            // for that.
            JSONArray disabledIdentities = messageJSONObject.optJSONArray("disabled-identities");

            importDisabledIdentities(disabledIdentities, identityList, personalIdentityID);

            //restore timeOut identity
            looksForIdentityTimeOut(messageJSONObject.optJSONArray("identities"));
            //restore timeOut disabled identity
            looksForDisIdentityTimeOut(messageJSONObject.optJSONArray("disabled-identities"));

            // Runs after importDisabledIdentities has appended the disabled entries, so the table
            // receives active and disabled identities together.
            importIdentities(context, identityList);
            checkNewPolicies(messageJSONObject, context);

            // Runs after the identity table has been replaced and any policy update has been
            // attempted.
            deleteFavOnDisabledIdentities(disabledIdentities, context);
            deleteFavOnSecureView(identityList, context);

            CloudFileService.from(context).clearHomeless();
        } catch (JSONException e) {
            L.e(TAG, e);
            throw new DataException("" + e);
        }

        // Reached only when no JSONException or DataException left the block above.
        lastTimeLaunch = System.currentTimeMillis();
        sendActions(context);

        // Any failure in the favorite check is only printed and does not fail validation.
        CloudProvider cloudProvider = DropboxCloudProvider.getInstance(context);
        if (cloudProvider.isLinked()) {
            String userID = cloudProvider.getUserID();
            LocalStorage.getInstance().setDropBoxUserID(userID);
            try {
                CheckFavoriteFileOperation checkFavoriteFileOperation = new CheckFavoriteFileOperation();
                checkFavoriteFileOperation.execute(context, CloudProviderRequestFactory.checkFavoriteFiles());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Callers get no result bundle; the outcome is only what was written to storage.
        return null;
    }

    /**
     * Walks the merged list; for each company identity whose web kit policy is enabled, deletes
     * favorites stored under its recovery key id.
     */
    private void deleteFavOnSecureView(List<Identity> identityList,
                                       Context context) {

        DaoPolicyService policyService = DaoPolicyService.getInstance(context);
        CloudFileService cloudFileService = CloudFileService.from(context);
        for (Identity identity : identityList) {

            if (identity.isCompany()) {
                if (policyService.isWebKitPolicyEnabled(identity
                        .getIdentityId())) {
                    cloudFileService.deleteFavByRecoveryID(identity
                            .getRecoveryKeyId());
                }
            }
        }

    }

    /**
     * For each disabled entry, looks up its organization identity among stored identities and
     * deletes favorites under that organization's recovery key. A bad entry is logged and skipped,
     * and later entries are still handled.
     */
    private void deleteFavOnDisabledIdentities(JSONArray disabledIdentities, Context context) {

        if (disabledIdentities == null || disabledIdentities.length() == 0) {
            return;
        }

        IdentityService identityService = IdentityService.from(context);
        CloudFileService cloudFileService = CloudFileService.from(context);

        for (int i = 0; i < disabledIdentities.length(); i++) {
            try {
                JSONObject identityJSONObject = disabledIdentities.getJSONObject(i);

                Identity identity = Identity.fromDisable(identityJSONObject);

                if (identity != null) {
                    Identity orgIdentity = identityService.getIdentityByID(identity.getOrganizationIdentityId());

                    if (orgIdentity != null) {
                        cloudFileService.deleteFavByRecoveryID(orgIdentity.getRecoveryKeyId());
                    }
                }

            } catch (JSONException e) {
                L.e(TAG, e);
            }
        }
    }

    /**
     * Hands a send-actions request to CloudProviderService under the Datadroid request extra;
     * startService returns at once, so sending happens outside this call.
     */
    public void sendActions(Context context) {
        Intent intent = new Intent(context, CloudProviderService.class);
        intent.putExtra("com.foxykeep.datadroid.extra.request", CloudProviderRequestFactory.sendActions());

        context.startService(intent);
    }

    /**
     * A missing policies key is logged and nothing more happens. If any listed version has no
     * stored policies, UpdatePolicyOperation runs once, synchronously. With versions ["a","b"]
     * where only "a" is stored, the loop marks dirty at i=1 and stops. Failures of the update are
     * logged, not thrown.
     */
    private void checkNewPolicies(JSONObject messageJSONObject, Context context) {
        JSONArray policyVersions = null;

        try {
            policyVersions = messageJSONObject.getJSONArray("policies");
        } catch (JSONException e) {
            L.e(TAG, e);
        }

        if (policyVersions != null) {

            boolean dirty = false;

            for (int i = 0; i < policyVersions.length(); i++) {
                String version = policyVersions.optString(i);

                if (DaoPolicyService.getInstance(context).getPoliciesByVersion(version).size() == 0) {
                    dirty = true;
                    break;
                }
            }

            if (dirty) {
                Request updatePolicyRequest = CloudProviderRequestFactory.updatePolicy();
                try {
                    UpdatePolicyOperation updatePolicyOperation = new UpdatePolicyOperation();
                    updatePolicyOperation.execute(context, updatePolicyRequest);
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }
        }
    }

    /**
     * Any batch failure becomes a DataException, which ends execute before lastTimeLaunch is set
     * and actions are sent.
     */
    private void importIdentities(Context context, List<Identity> identityList) throws DataException {
        L.d(TAG, identityList.toString());

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // The delete goes first in the same batch, so the table is replaced wholesale by this
        // list, or left as it was when the batch fails.
        for (Identity identity : identityList) {
            operationList.add(ContentProviderOperation
                    .newInsert(NccContent.Identity.CONTENT_URI)
                    .withValues(identity.toContentValues()).build());
        }

        // Adding at index 0 shifts every insert back by one, after the list has been filled.
        operationList.add(0, ContentProviderOperation.newDelete(NccContent.Identity.CONTENT_URI).build());

        try {
            // The authority string must match the provider that serves
            // NccContent.Identity.CONTENT_URI.
            context
                    .getContentResolver()
                    .applyBatch("com.vallavio.provider.NccProvider",
                            operationList);

        } catch (RemoteException e) {
            L.e(TAG, e);
            throw new DataException("" + e);
        } catch (OperationApplicationException e) {
            L.e(TAG, e);
            throw new DataException("" + e);
        }
    }

    /**
     * Only personal identities, those without recovery-key-data, can set the PIN; an empty PIN is
     * ignored, so the previously stored one stays.
     */
    private void savePin(Context context, JSONObject identityJSONObject) {
        if (identityJSONObject.has("recovery-key-data") == false)  //personal identity
        {
            if (identityJSONObject.has("identity-pin")) {
                try {
                    String pin = identityJSONObject.getString("identity-pin");

                    // The log line reports only that a PIN was found, not its value.
                    L.d("DEVICE PIN ", "pin found ");

                    if (pin.length() > 0)
                        LocalStorage.getInstance().setPin(pin);
                } catch (JSONException e) {
                    L.e(TAG, e);
                }

            }

        }

    }

    /**
     * Key parsing is delegated to KeyStorage, which gets the local storage to write into.
     */
    private void importKeys(JSONObject messageJSONObject) {
        KeyStorage.getInstance().addKeysFromValidateMessage(messageJSONObject, getLocalStorage());
    }

    /**
     * Appends each disabled identity to the shared list. If the current identity is among them,
     * the current identity switches to the personal one. The current id is read before the empty
     * check, and a bad entry is logged and skipped.
     */
    private void importDisabledIdentities(JSONArray jsonArray, List<Identity> identityList, String personalIdentityID) {
        String currentIdentityID = LocalStorage
                .getInstance().getCurrentIdentityID();

        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = null;
            try {
                json = jsonArray.getJSONObject(i);
                Identity identity = Identity.fromDisable(json);

                identityList.add(identity);

                if (identity.getIdentityId().equals(currentIdentityID))
                    LocalStorage.getInstance().setCurrentIdentity(personalIdentityID);

            } catch (JSONException e) {
                L.e(TAG, e);
            }

        }
    }

    //Restor timeOut Identity
    private void looksForIdentityTimeOut(JSONArray jsonArray) {
        // Expects a non-null array; execute passes the identities array already read with
        // getJSONArray. An entry counts as a company identity when both account-name and
        // organization-identity-id are non-empty.
        for (int n = 0; n < jsonArray.length(); n++) {
            try {
                JSONObject object = jsonArray.getJSONObject(n);
                String accountName = object.optString("account-name");
                String org = object.optString("organization-identity-id");
                //company
                if (CommonUtil.isNotEmpty(accountName) && CommonUtil.isNotEmpty(org)) {
                    // Seconds are turned into milliseconds, so 300 becomes 300000; a missing value
                    // gives 0.
                    long timeOut = object.optLong("offline-timeout-seconds", 0);
                    // Active identities are keyed by "id", unlike the disabled ones below.
                    String identId = object.optString("id");

                    timeOut *= 1000;

                    LocalStorage.getInstance().setIdentityTimeOut(identId, timeOut);
                }
            } catch (JSONException e) {
                L.e(TAG, e);
            }
        }
        // Persists all timeouts set in the loop in one save.
        LocalStorage.getInstance().saveSecureMap();
    }

    //Restor timeOut Disabled Identity
    private void looksForDisIdentityTimeOut(JSONArray jsonArray) {
        // the message may carry no disabled identities
        if (jsonArray != null) {
            for (int n = 0; n < jsonArray.length(); n++) {
                try {
                    JSONObject object = jsonArray.getJSONObject(n);
                    String accountName = object.optString("account-name");
                    String org = object.optString("organization-identity-id");

                    //company
                    if (CommonUtil.isNotEmpty(accountName) && CommonUtil.isNotEmpty(org)) {

                        long timeOut = object.optLong("offline-timeout-seconds", 0);
                        // Disabled entries carry their id under "identity-id".
                        String identId = object.optString("identity-id");

                        timeOut *= 1000;


                        LocalStorage.getInstance().setIdentityTimeOut(identId, timeOut);
                    }
                } catch (JSONException e) {
                    L.e(TAG, e);
                }
            }
        }

        // Saves even when the array was null.
        LocalStorage.getInstance().saveSecureMap();
    }
}
