/*
 * Stores organization policy entries in the policy table and answers lookups over them, with each
 * row holding one named entry for an identity. saveFromJSON takes one server policy object and
 * skips it when a row with the same identity and version already exists. Otherwise it deletes that
 * identity's rows and saves each entry that getPoliciesFromJson parses. Queries build Policy
 * objects with getPolicyFromCursor. Feature checks such as forced PIN look for entries whose
 * stored value is the text "true".
 */
package com.vallavio.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.vallavio.model.Identity;
import com.vallavio.model.Policy;
import com.vallavio.provider.NccContent;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaoPolicyService {
    public static final String TAG = "DaoPolicyService";
    /**
     * volatile makes a fully constructed instance visible to threads that read it outside the lock
     * in getInstance.
     */
    private static volatile DaoPolicyService instance = null;
    private Context mContext;

    /**
     * Double-checked locking: the unlocked read skips the lock once the instance exists, and the
     * second read inside the lock keeps two threads from both constructing one. The local copy
     * reads the volatile field once on the fast path.
     */
    public static DaoPolicyService getInstance(final Context context) {
        DaoPolicyService localInstance = instance;
        if (localInstance == null) {
            synchronized (DaoPolicyService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DaoPolicyService(context);
                }
            }
        }
        return localInstance;
    }

    private DaoPolicyService(final Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * A malformed element is logged and skipped, and the elements after it are still saved.
     */
    public void saveFromJSONArray(final JSONArray jArray) {
        for (int i = 0; i < jArray.length(); i++) {
            try {
                saveFromJSON(jArray.getJSONObject(i));
            } catch (JSONException e) {
                L.e(TAG, e);
            }
        }
    }

    /**
     * optString returns an empty string rather than null for a missing key, so absent identity or
     * version fields are looked up and stored as that text.
     */
    public void saveFromJSON(final JSONObject jsonObject) {
        final String identityID = jsonObject.optString("organization-identity-id");
        final String version = jsonObject.optString("version");

        // A single stored row with the same identity and version counts as the whole policy being
        // current, so nothing is rewritten. Version is compared as text.
        final Policy policy = getPolicyByIdentityIDAndVersion(identityID, version);
        if (policy == null) {
            // Replacing rather than merging drops entries that the new version no longer lists.
            deleteByIdentityId(identityID);
            final List<Policy> policies = getPoliciesFromJson(jsonObject);
            for (final Policy p : policies) {
                save(p);
            }
        }
    }

    /**
     * Under each Policy.TYPES key, which must hold an array of objects, every key of each object
     * is a policy name. For example [{"a":{"value":"1"},"b":{"value":"2","can-override":true}}]
     * yields policy a with value "1" and override false, and policy b with value "2" and override
     * true. Every policy gets the object's identity and version.
     */
    public static List<Policy> getPoliciesFromJson(final JSONObject jPolicy) {
        final List<Policy> policies = new ArrayList<Policy>();
        final String identityID = jPolicy.optString("organization-identity-id");
        final String version = jPolicy.optString("version");
        for (final Policy.TYPES type : Policy.TYPES.values()) {

            // A missing type key, or an element or name value that is not an object, throws. The
            // exception is logged and ends only that type; policies already added from its earlier
            // elements stay in the list.
            try {
                final JSONArray jNamesArray = jPolicy.getJSONArray(type.toString());

                for (int i = 0; i < jNamesArray.length(); i++) {
                    final JSONObject jp = jNamesArray.getJSONObject(i);
                    final JSONArray nameArray = jp.names();
                    // names() returns null for an object with no keys, so the guard treats it as
                    // having no entries.
                    for (int j = 0; nameArray != null && j < nameArray.length(); j++) {
                        final Policy policy = new Policy();
                        policy.identityID = identityID;
                        policy.version = version;
                        policy.name = nameArray.optString(j);
                        policy.type = type.toString();
                        final JSONObject valueOverrideObject = jp.getJSONObject(policy.name);
                        policy.value = valueOverrideObject.optString("value");
                        policy.override = valueOverrideObject.optBoolean("can-override", false);
                        policies.add(policy);
                    }
                }
            } catch (JSONException e) {
                L.e(TAG, e);
            }
        }
        return policies;
    }

    /**
     * Reads by fixed column index, so the cursor must use NccContent.Policy.PROJECTION column
     * order. override is true only when the stored value is 1.
     */
    public static Policy getPolicyFromCursor(final Cursor c) {
        final Policy policy = new Policy();
        policy.id = c.getInt(NccContent.Policy.Columns.ID.getIndex());
        policy.identityID = c.getString(NccContent.Policy.Columns.IDENTITY_ID.getIndex());
        policy.version = c.getString(NccContent.Policy.Columns.VERSION.getIndex());
        policy.type = c.getString(NccContent.Policy.Columns.TYPE.getIndex());
        policy.name = c.getString(NccContent.Policy.Columns.NAME.getIndex());
        policy.value = c.getString(NccContent.Policy.Columns.VALUE.getIndex());
        policy.override = c.getInt(NccContent.Policy.Columns.OVERRIDE.getIndex()) == 1;
        return policy;
    }

    /**
     * Upserts keyed on identity, type and name; version is not part of the key, so an entry from a
     * newer version overwrites the old row. It tries the update first and inserts only when no row
     * matched, setting policy.id from the last segment of the returned URI. The lock makes
     * update-then-insert atomic among save calls on this instance. On an update, policy.id is left
     * unchanged.
     */
    public void save(final Policy policy) {
        final ContentValues values = policyToValues(policy);
        final String where = NccContent.Policy.Columns.IDENTITY_ID.getName() +
                "=? and " + NccContent.Policy.Columns.TYPE.getName() +
                "=? and " + NccContent.Policy.Columns.NAME.getName() + "=?";
        final String[] args = {policy.identityID, policy.type, policy.name};
        synchronized (this) {
            final int updatedCount = mContext.getContentResolver().update(NccContent.Policy.CONTENT_URI,
                    values, where, args);
            if (updatedCount == 0) {
                final Uri insertUri = mContext.getContentResolver().insert(NccContent.Policy.CONTENT_URI,
                        values);
                try {
                    policy.id = Integer.parseInt(insertUri.getLastPathSegment());
                } catch (NumberFormatException e) {
                    // A non-numeric last segment is logged, and policy.id keeps its previous
                    // value.
                    L.e(TAG, e);
                }
            }
        }
    }

    /**
     * Returns the first matching row or null. saveFromJSON treats any hit as the version already
     * being stored.
     */
    public Policy getPolicyByIdentityIDAndVersion(final String identityID, final String version) {
        final String where = NccContent.Policy.Columns.IDENTITY_ID.getName() + "=? and " +
                NccContent.Policy.Columns.VERSION.getName() + "=?";
        final String[] args = {identityID, version};
        final Cursor cursor = mContext.getContentResolver().query(NccContent.Policy.CONTENT_URI,
                NccContent.Policy.PROJECTION, where, args, null);
        Policy policy = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                policy = getPolicyFromCursor(cursor);
            }
            cursor.close();
        }
        return policy;
    }

    /**
     * Returns a single row for the identity from any version, or null. No sort order is given, so
     * which row comes back is up to the provider.
     */
    public Policy getPolicyByIdentityID(final String identityID) {
        final String where = NccContent.Policy.Columns.IDENTITY_ID.getName() + "=?";
        final String[] args = {identityID};
        final Cursor cursor = mContext.getContentResolver().query(NccContent.Policy.CONTENT_URI,
                NccContent.Policy.PROJECTION, where, args, null);
        Policy policy = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                policy = getPolicyFromCursor(cursor);
            }
            cursor.close();
        }
        return policy;
    }

    public void deleteByIdentityId(final String identityID) {
        final String where = NccContent.Policy.Columns.IDENTITY_ID.getName() + " =?";
        final String[] args = {identityID};
        mContext.getContentResolver().delete(NccContent.Policy.CONTENT_URI, where, args);
    }

    /**
     * override goes in as a Boolean, and getPolicyFromCursor expects it back as 1 for true.
     */
    public ContentValues policyToValues(final Policy policy) {
        final ContentValues values = new ContentValues();
        values.put(NccContent.Policy.Columns.IDENTITY_ID.getName(), policy.identityID);
        values.put(NccContent.Policy.Columns.VERSION.getName(), policy.version);
        values.put(NccContent.Policy.Columns.TYPE.getName(), policy.type);
        values.put(NccContent.Policy.Columns.NAME.getName(), policy.name);
        values.put(NccContent.Policy.Columns.VALUE.getName(), policy.value);
        values.put(NccContent.Policy.Columns.OVERRIDE.getName(), policy.override);
        return values;
    }

    /**
     * Matches rows of every identity that share this version text.
     */
    public List<Policy> getPoliciesByVersion(final String version) {
        final String where = NccContent.Policy.Columns.VERSION.getName() + "=?";
        final String[] args = {version};
        final Cursor cursor = mContext.getContentResolver().query(NccContent.Policy.CONTENT_URI,
                NccContent.Policy.PROJECTION, where, args, null);
        final List<Policy> policies = new ArrayList<Policy>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    policies.add(getPolicyFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return policies;
    }

    /**
     * Filters on the NAME column, so the argument is compared with policy names.
     */
    public List<Policy> getPoliciesByName(final String name) {
        final String where = NccContent.Policy.Columns.NAME.getName() + "=?";
        final String[] args = {name};
        final Cursor cursor = mContext.getContentResolver().query(NccContent.Policy.CONTENT_URI,
                NccContent.Policy.PROJECTION, where, args, null);
        final List<Policy> policies = new ArrayList<Policy>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    policies.add(getPolicyFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return policies;
    }

    /**
     * All three columns must match exactly, which limits the name and value check to one identity.
     */
    public List<Policy> getPoliciesByIdentityIdAndNameAndValue(final String identityID,
                                                               final String name, final String value) {
        final String where = NccContent.Policy.Columns.NAME.getName() + "=? and "
                + NccContent.Policy.Columns.VALUE.getName() + " = ? and "
                + NccContent.Policy.Columns.IDENTITY_ID.getName() + " = ?";
        final String[] args = {name, value, identityID};
        final Cursor cursor = mContext.getContentResolver().query(NccContent.Policy.CONTENT_URI,
                NccContent.Policy.PROJECTION, where, args, null);
        final List<Policy> policies = new ArrayList<Policy>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    policies.add(getPolicyFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return policies;
    }

    /**
     * Searches across every identity, so a match from any organization counts.
     */
    public List<Policy> getPoliciesByNameAndValue(final String name, final String value) {
        final String where = NccContent.Policy.Columns.NAME.getName() + "=? and "
                + NccContent.Policy.Columns.VALUE.getName() + " = ?";
        final String[] args = {name, value};
        final Cursor cursor = mContext.getContentResolver().query(NccContent.Policy.CONTENT_URI,
                NccContent.Policy.PROJECTION, where, args, null);
        final List<Policy> policies = new ArrayList<Policy>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    policies.add(getPolicyFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return policies;
    }

    /**
     * True when any identity has an enforce-pin-mobile entry whose stored value equals "true".
     */
    public boolean isForcePINEnabled() {
        final List<Policy> policies = getPoliciesByNameAndValue("enforce-pin-mobile", "true");
        return policies.size() > 0;
    }

    /**
     * Takes the identity of the first matching row, so with several matches the one named depends
     * on query order. Returns null when nothing matches or the identity lookup finds nothing.
     */
    public String getForcePINEnabledCompany() {
        final List<Policy> policies = getPoliciesByNameAndValue("enforce-pin-mobile", "true");
        if (policies.size() == 0) {
            return null;
        }
        final Identity identity = IdentityService.from(mContext).getIdentityByID(policies.get(0).identityID);
        return identity == null ? null : identity.getFriendlyName();
    }

    /**
     * Returns every identity's entry marking its corporate identity as default, or an empty list.
     */
    public List<Policy> getDefaultCorporatePolicy() {
        return getPoliciesByNameAndValue("use-corporate-identity-as-default", "true");
    }

    public boolean isWebKitPolicyEnabled() {
        return true;
    }

    /**
     * Unlike the other checks, this one looks only at the given identity's
     * enforce-secure-view-mobile entry.
     */
    public boolean isWebKitPolicyEnabled(final String corporateID) {
        final List<Policy> policies = getPoliciesByIdentityIdAndNameAndValue(corporateID, "enforce-secure-view-mobile", "true");
        return policies.size() > 0;
    }
}
