/*
 * Resolves the storage (target) key and the backup keys a folder policy needs. It returns them
 * with the policy and the identity that was used. execute builds a FolderPolicy from raw XML or
 * takes a parcelled one, then looks up the target and recovery keys in KeyStorage. When keys are
 * missing it either asks the server through GetKeyOperation or falls back to the device private
 * key and identity recovery keys. requestKeysFromServer parses the reply with geKeysFromJSON and
 * sets mOperatorIdentity as a side effect. Missing keys end in NccRequestException codes.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeysFromPolicyOperation extends BaseOperation {
    public static final String TAG = "KeysFromPolicy";

    public static final String PARAM_POLICY = "policy";
    public static final String PARAM_PARSED_POLICY = "parsed policy";

    public static final String RESULT_TARGET_KEY = "target key";
    public static final String RESULT_BACKUP_KEYS = "backup keys";
    /**
     * RESULT_POLICY uses the same key string as PARAM_PARSED_POLICY, so a result bundle can be
     * read back with either name.
     */
    public static final String RESULT_POLICY = "parsed policy";
    public static final String RESULT_IDENTITY_USED = "identity used";

    private String mStrPolicy;
    private FolderPolicy mFolderPolicy;
    /**
     * Set from the policy identity in the local branch, or from the server reply's
     * operator-identity-id; returned as RESULT_IDENTITY_USED and may be null.
     */
    private String mOperatorIdentity;

    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException{
        // Raw XML takes precedence over an already parsed policy. Empty XML, or neither parameter,
        // gives POLICY_NOT_EXISTS.
        if (request.contains(PARAM_POLICY)) {
            mStrPolicy = request.getString(PARAM_POLICY);
            if (CommonUtil.isEmpty(mStrPolicy)) throw new NccRequestException(NccRequestException.POLICY_NOT_EXISTS);
            mFolderPolicy = FolderPolicy.fromXML(mStrPolicy);
        } else if (request.contains(PARAM_PARSED_POLICY)) mFolderPolicy = request.getParcelable(PARAM_PARSED_POLICY);
        else throw new NccRequestException(NccRequestException.POLICY_NOT_EXISTS);

        NccKey targetKey = KeyStorage.getInstance().getKey(mFolderPolicy.targetID);
        ArrayList<NccKey> backupsKeys = new ArrayList<NccKey>();
        // The local backup key is only used in the local branch; in the server branch the backups
        // come solely from the server reply.
        NccKey backupKey = KeyStorage.getInstance().getKey(mFolderPolicy.recoveryKeyID);

        // The server is asked only when the policy has a folder id and a key is missing locally,
        // and only for a braced target id. Otherwise the missing keys lead to STORAGE_KEY_NOT_FOUND
        // or ENCRYPTION_KEY_NOT_FOUND below.
        if (!CommonUtil.isEmpty(mFolderPolicy.folderID) && (targetKey == null || backupKey == null)) {
            if (mFolderPolicy.targetID.startsWith("{") && mFolderPolicy.targetID.endsWith("}")) { // target id in braces: fetch the keys from the server
                List<NccKey> keys = requestKeysFromServer(context, mFolderPolicy.targetID, "");
                if (keys == null) throw new NccRequestException(NccRequestException.KEYS_NOT_FOUND_IN_RESPONSE);
                // The first key is the storage key and the rest are backups, matching the order
                // built in geKeysFromJSON. A null list gives KEYS_NOT_FOUND_IN_RESPONSE.
                targetKey = keys.get(0);
                keys.remove(0);
                // The list from geKeysFromJSON holds the storage key followed by the backups. If
                // the reply has an empty recovery-keys array, only the storage key remains,
                // backupsKeys stays empty and execute ends with ENCRYPTION_KEY_NOT_FOUND.
                backupsKeys.addAll(keys);
            }
        } else {
            IdentityService identityService = IdentityService.from(context);
            // Without a folder id, the policy's recovery key must belong to a known identity,
            // otherwise NOT_OWNER_OF_FOLDER.
            if ((identityService.getIdentityByRecoveryKey(mFolderPolicy.identity.getRecoveryKeyId()) != null) || !CommonUtil.isEmpty(mFolderPolicy.folderID)) {
                // A target id not held in KeyStorage falls back to the device's private key.
                if (targetKey == null) targetKey = KeyStorage.getInstance().getPrivateKey();
                if (backupKey != null) backupsKeys.add(backupKey);

                mOperatorIdentity = mFolderPolicy.identity.getIdentityId();

                String identityRecKeyID = mFolderPolicy.identity.getRecoveryKeyId();
                // When the identity's recovery key differs from the policy's, both keys that are
                // stored are added, so the list can hold two backups.
                if (!mFolderPolicy.recoveryKeyID.equals(identityRecKeyID)) { // identity recovery key differs from the policy recovery key
                    NccKey identityKey = KeyStorage.getInstance().getKey(identityRecKeyID);
                    // Example: the policy recovery id is R1 and the identity recovery id is R2,
                    // both stored, so the backups are [R1, R2]. If both ids are R1, the key is
                    // added once, not twice.
                    if (identityKey != null) backupsKeys.add(identityKey);
                }

            } else throw new NccRequestException(NccRequestException.NOT_OWNER_OF_FOLDER);
        }

        // The target key is checked before the backups, so with both missing the error is
        // STORAGE_KEY_NOT_FOUND.
        if (targetKey == null) throw new NccRequestException(NccRequestException.STORAGE_KEY_NOT_FOUND);
        if (backupsKeys.size()==0) throw new NccRequestException(NccRequestException.ENCRYPTION_KEY_NOT_FOUND);

        Bundle resultBundle = new Bundle();
        resultBundle.putParcelable(RESULT_TARGET_KEY, targetKey);
        resultBundle.putParcelableArrayList(RESULT_BACKUP_KEYS, backupsKeys);
        resultBundle.putParcelable(RESULT_POLICY, mFolderPolicy);
        resultBundle.putString(RESULT_IDENTITY_USED, mOperatorIdentity);
        return resultBundle;
    }

    /**
     * Runs GetKeyOperation synchronously on the calling thread, with an empty identity uuid as
     * passed from execute. It reads the raw JSON from that operation's result bundle, records the
     * operator identity and parses the "message" object. A JSONException during key parsing is
     * swallowed and yields null, which execute turns into KEYS_NOT_FOUND_IN_RESPONSE.
     */
    private List<NccKey> requestKeysFromServer(Context context, String targetKeyFpr, String identityUuid) throws ConnectionException,
            DataException, CustomRequestException {
        Request requestGetKeys = CloudProviderRequestFactory.getKey(targetKeyFpr, TAG, identityUuid);

        GetKeyOperation getKeyOp = new GetKeyOperation();
        Bundle data = getKeyOp.execute(context, requestGetKeys);
        // The bundle key is a literal that must match the key GetKeyOperation stores its reply
        // under.
        String strJson = data.getString("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_DATA");

        mOperatorIdentity = getOperatorIdentityFromJson(strJson);

        List<NccKey> keys = null;
        try {
            keys = geKeysFromJSON(context, (new JSONObject(strJson)).getJSONObject("message"));
        } catch (JSONException e) {
        }

        return keys;
    }
    private String getOperatorIdentityFromJson(String strJson) {
        // Parses the reply a second time, independently of the key parsing. It gives null for
        // empty input and logs and gives null for malformed JSON; optString gives an empty string
        // when the field is absent.
        if (CommonUtil.isEmpty(strJson)) return null;
        String opIdentId = null;
        try {
            opIdentId = (new JSONObject(strJson)).getJSONObject("message").optString("operator-identity-id");
        } catch (JSONException e) {
            L.e(TAG, e);
        }
        return opIdentId;
    }
    /**
     * Returns null when key-id or owner-id is empty, and also for key type "1" or any other type
     * besides "0". For type "0" it returns the storage key first, then one backup per
     * recovery-keys entry in array order, or a single backup parsed from owner-backup-key when the
     * array is absent. Each backup is stamped with the operator identity id. Example: two
     * recovery-keys entries give a list of three.
     */
    private List<NccKey> geKeysFromJSON(Context context, JSONObject message) throws JSONException {
        NccKey key = new NccKey();
        key.ID = message.getString("key-id");
        key.ownerid = message.getString("owner-id");
        if (CommonUtil.isEmpty(key.ID) || CommonUtil.isEmpty(key.ownerid)) return null;
        key.name = message.getString("key-label");

        List<NccKey> keys = null;
        String keyType = CommonUtil.getStringfromJson(message, "key-type");
        // Older replies use "key-type", newer ones may use "v2:key-type"; the second is tried only
        // when the first is missing.
        if (keyType == null)
            keyType = CommonUtil.getStringfromJson(message, "v2:key-type");

        if (keyType.equals("0")) { //Storage key
            key.type = "storage";
            // The stored value is the native library's conversion of key-data, not the raw field.
            key.value = NccClientAndroid.getStorageKeyValue(message.getString("key-data"));
            keys = new ArrayList<NccKey>();
            keys.add(key);

            // The key is already in the list, but it is the same object, so this assignment still
            // shows in the returned list.
            key.ownerbackupkey = CommonUtil.getStringfromJson(message, "owner-backup-key");
            List<NccKey> backupKeys = new ArrayList<NccKey>();
            String identityID = CommonUtil.getStringfromJson(message, "operator-identity-id");

            if (message.has("recovery-keys")) {
                JSONArray jsonArray = message.getJSONArray("recovery-keys");
                for (int i=0; i < jsonArray.length(); i++) {
                    JSONObject jsBuk = jsonArray.getJSONObject(i);

                    NccKey bKey = KeyStorage.parseBackupKey(jsBuk.getString("key-value"));
                    bKey.owneridentityid = identityID;

                    backupKeys.add(bKey);
                }
            } else {
                NccKey bKey = KeyStorage.parseBackupKey(key.ownerbackupkey);
                bKey.owneridentityid = identityID;
                backupKeys.add(bKey);
            }
            keys.addAll(backupKeys);
        } else if (keyType.equals("1")) { //Key pair: not handled
        }
        return keys;
    }
}
