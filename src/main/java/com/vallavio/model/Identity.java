/*
 * Holds one user identity and moves it between three forms. Server JSON comes in through from and
 * fromDisable. Rows of the local identity table go through from(Cursor), findIdentityByID and
 * toContentValues. A Parcel goes through the Parcel constructor and writeToParcel, which must keep
 * the same field order. The disable-reason field doubles as the enabled flag: 1 means enabled,
 * while 0, -1 and -2 mark disabled identities, and the same int is what the ENABLE column stores.
 * isCompany treats an identity with no account name as a company identity.
 */
package com.vallavio.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.vallavio.provider.NccContent;
import com.vallavio.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Identity {
    public static final String TAG = Identity.class.getSimpleName();

    /**
     * Key names in the server's identity JSON; fromDisable reads several different keys for
     * disabled identities.
     */
    private static final String JSON_TAG_IDENTITY_ID = "id";
    private static final String JSON_TAG_IDENTITY_FRIENDLY_NAME = "friendly-name";
    private static final String JSON_TAG_ACCOUNT_NAME = "account-name";
    private static final String JSON_TAG_ORGANIZATION_IDENTITY_ID = "organization-identity-id";
    private static final String JSON_TAG_RECOVERY_KEY_ID = "recovery-key-id";
    private static final String JSON_TAG_RECOVERY_KEY_LABEL = "recovery-key-label";
    private static final String JSON_TAG_RECOVERY_KEY_DATA = "recovery-key-data";
    private static final String JSON_TAG_NAME = "name";
    /**
     * Disable-reason values. fromDisable sets -2 for reason code 105 with SSO and -1 for it
     * without, 1 means enabled, and fromDisable uses 0 for any other or missing reason code.
     */
    public static final int DISABLE_TIME_OUT_SSO_IDENTITY = -2;
    public static final int DISABLE_TIME_OUT_IDENTITY = -1;
    public static final int ENABLE_IDENTITY = 1;

    private long mId;
    private String mIdentityId;
    private String mFriendlyName;
    private String mAccountName;
    private String mOrganizationIdentityId;
    private String mRecoveryKeyLabel;
    private String mName;
    private String mRecoveryKeyId;
    /**
     * Starts as enabled, so an Identity built by from(JSONObject) is enabled unless
     * setDisableReason changes it.
     */
    private int mDisableReason = ENABLE_IDENTITY;

    /**
     * id and friendly-name are required, and getString throws JSONException when either is
     * missing. The other fields go through CommonUtil.getStringfromJson.
     */
    public static Identity from(JSONObject jsonObject) throws JSONException {
        Identity identity = new Identity();
        identity.setIdentityId(jsonObject.getString(JSON_TAG_IDENTITY_ID));
        identity.setFriendlyName(jsonObject.getString(JSON_TAG_IDENTITY_FRIENDLY_NAME));
        identity.setAccountName(CommonUtil.getStringfromJson(jsonObject, JSON_TAG_ACCOUNT_NAME));
        identity.setRecoveryKeyId(CommonUtil.getStringfromJson(jsonObject, JSON_TAG_RECOVERY_KEY_ID));
        identity.setRecoveryKeyLabel(CommonUtil.getStringfromJson(jsonObject, JSON_TAG_RECOVERY_KEY_LABEL));
        identity.setName(CommonUtil.getStringfromJson(jsonObject, JSON_TAG_NAME));
        identity.setOrganizationIdentityId(CommonUtil.getStringfromJson(jsonObject, JSON_TAG_ORGANIZATION_IDENTITY_ID));
        return identity;
    }

    /**
     * Builds an identity from a disabled-identity record: the id comes from identity-id, the name
     * from identity-email, and the reason text is kept in the recovery-key-label field. Reason
     * code 105 gives -2 when sso-authorization is true and -1 otherwise. Any other code, or no
     * code at all, gives 0. No path yields 1, so the result always reports isEnable() false.
     */
    public static Identity fromDisable(JSONObject jsonObject) throws JSONException {
        Identity identity = new Identity();
        identity.setIdentityId(jsonObject.getString("identity-id"));
        identity.setFriendlyName(jsonObject.getString(JSON_TAG_IDENTITY_FRIENDLY_NAME));
        identity.setAccountName(CommonUtil.getStringfromJson(jsonObject, JSON_TAG_ACCOUNT_NAME));
        identity.setRecoveryKeyId(CommonUtil.getStringfromJson(jsonObject, ""));
        identity.setRecoveryKeyLabel(CommonUtil.getStringfromJson(jsonObject, "reason"));
        identity.setName(CommonUtil.getStringfromJson(jsonObject, "identity-email"));
        identity.setOrganizationIdentityId(CommonUtil.getStringfromJson(jsonObject, JSON_TAG_ORGANIZATION_IDENTITY_ID));
        int reason;
        if (jsonObject.has("reason-code")) {
            switch (jsonObject.optInt("reason-code")) {
                case 105:
                    boolean sso = jsonObject.optBoolean("sso-authorization", false);
                    reason = sso?DISABLE_TIME_OUT_SSO_IDENTITY:DISABLE_TIME_OUT_IDENTITY;
                    break;
                default:
                    reason = 0;
                    break;
            }
            identity.setDisableReason(reason);
        } else {
            identity.setDisableReason(0);
        }
        return identity;
    }

    /**
     * Looks up the row whose IDENTITY_ID equals the argument, using a bound ? parameter so the id
     * needs no quoting. Returns the first matching row, or null when the query gives no cursor or
     * no rows; the cursor is closed before returning.
     */
    public static Identity findIdentityByID(ContentResolver contentResolver, String identityID) {
        Identity res = null;
        String where = NccContent.Identity.Columns.IDENTITY_ID.getName() + " = ?";
        String[] args = new String[]{identityID};

        Cursor cursor = contentResolver.query(NccContent.Identity.CONTENT_URI, NccContent.Identity.PROJECTION, where, args, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = from(cursor);
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Reads columns by fixed index, so the cursor must use NccContent.Identity.PROJECTION or
     * another projection with the same column order. The ENABLE column is copied into the disable
     * reason unchanged.
     */
    public static Identity from(Cursor cursor) {
        Identity res = new Identity();
        long _id = cursor.getLong(NccContent.Identity.Columns.ID.getIndex());

        String identityId = cursor.getString(NccContent.Identity.Columns.IDENTITY_ID.getIndex());
        String friendlyName = cursor.getString(NccContent.Identity.Columns.FRIENDLY_NAME.getIndex());
        String accountName = cursor.getString(NccContent.Identity.Columns.ACCOUNT_NAME.getIndex());
        String recoveryKeyId = cursor.getString(NccContent.Identity.Columns.RECOVERY_KEY_ID.getIndex());
        String recoveryKeyLabel = cursor.getString(NccContent.Identity.Columns.RECOVERY_KEY_LABEL.getIndex());
        String name = cursor.getString(NccContent.Identity.Columns.NAME.getIndex());
        String orgID = cursor.getString(NccContent.Identity.Columns.ORGANIZATION_IDENTITY_ID.getIndex());
        int enable = cursor.getInt(NccContent.Identity.Columns.ENABLE.getIndex());
        res.setId(_id);
        res.setIdentityId(identityId);
        res.setFriendlyName(friendlyName);
        res.setAccountName(accountName);
        res.setRecoveryKeyId(recoveryKeyId);
        res.setRecoveryKeyLabel(recoveryKeyLabel);
        res.setName(name);
        res.setOrganizationIdentityId(orgID);
        res.setDisableReason(enable);
        return res;
    }

    public Identity() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Identity is not itself
     * Parcelable, so the code that owns the parcel must pair these two calls.
     */
    public Identity(Parcel in) {
        mId = in.readLong();
        mIdentityId = in.readString();
        mFriendlyName = in.readString();
        mAccountName = in.readString();
        mOrganizationIdentityId = in.readString();
        mRecoveryKeyLabel = in.readString();
        mName = in.readString();
        mRecoveryKeyId = in.readString();
        mDisableReason = in.readInt();
    }

    public void writeToParcel(Parcel out) {
        out.writeLong(mId);
        out.writeString(mIdentityId);
        out.writeString(mFriendlyName);
        out.writeString(mAccountName);
        out.writeString(mOrganizationIdentityId);
        out.writeString(mRecoveryKeyLabel);
        out.writeString(mName);
        out.writeString(mRecoveryKeyId);
        out.writeInt(mDisableReason);
    }

    /**
     * True when CommonUtil.isEmpty reports no account name.
     */
    public boolean isCompany() {
        return CommonUtil.isEmpty(mAccountName);
    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public String getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(String identityId) {
        this.mIdentityId = identityId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.mFriendlyName = friendlyName;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        this.mAccountName = accountName;
    }

    public String getOrganizationIdentityId() {
        return mOrganizationIdentityId;
    }

    public void setOrganizationIdentityId(String organizationIdentityId) {
        this.mOrganizationIdentityId = organizationIdentityId;
    }

    public String getRecoveryKeyLabel() {
        return mRecoveryKeyLabel;
    }

    public void setRecoveryKeyLabel(String recoveryKeyLabel) {
        this.mRecoveryKeyLabel = recoveryKeyLabel;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getRecoveryKeyId() {
        return mRecoveryKeyId;
    }

    public void setRecoveryKeyId(String recoveryKeyId) {
        this.mRecoveryKeyId = recoveryKeyId;
    }

    /**
     * Only the value 1 counts as enabled; 0, -1 and -2 all report false.
     */
    public boolean isEnable() {
        return mDisableReason == ENABLE_IDENTITY;
    }

    public int getDisableReason() {
        return mDisableReason;
    }

    public void setDisableReason(int mDisableReason) {
        this.mDisableReason = mDisableReason;
    }

    /**
     * Writes every column that from(Cursor) reads except the row id; the disable reason goes into
     * the ENABLE column.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(NccContent.Identity.Columns.IDENTITY_ID.getName(), getIdentityId());
        contentValues.put(NccContent.Identity.Columns.FRIENDLY_NAME.getName(), getFriendlyName());
        contentValues.put(NccContent.Identity.Columns.ACCOUNT_NAME.getName(), getAccountName());
        contentValues.put(NccContent.Identity.Columns.ORGANIZATION_IDENTITY_ID.getName(), getOrganizationIdentityId());
        contentValues.put(NccContent.Identity.Columns.RECOVERY_KEY_LABEL.getName(), getRecoveryKeyLabel());
        contentValues.put(NccContent.Identity.Columns.NAME.getName(), getName());
        contentValues.put(NccContent.Identity.Columns.RECOVERY_KEY_ID.getName(), getRecoveryKeyId());
        contentValues.put(NccContent.Identity.Columns.ENABLE.getName(), getDisableReason());
        return contentValues;
    }

    @Override
    public String toString() {
        return getFriendlyName() + ":" + getIdentityId();
    }
}
