/*
 * A JSONObject whose puts catch JSONException themselves, so callers can chain them without try
 * blocks. A node attaches itself to a root object under its name through addNodeToRoot.
 */
package com.vallavio.audit;

import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named node of an audit record. Its puts never throw: a rejected value is logged and left out.
 * The node's ID is its value under the id key given at construction, if any.
 */
public class AuditNode extends JSONObject implements JSONable {
    private static final String TAG = "AuditNode";

    private String mName;
    private String mIdKey;

    public AuditNode() {
    }

    public AuditNode(String name) {
        mName = name;
    }

    public AuditNode(String name, String idKey) {
        mName = name;
        mIdKey = idKey;
    }

    /**
     * Null when no id key was given; otherwise optString, which yields an empty string when the
     * key is missing.
     */
    public String getID() {
        return mIdKey == null ? null : optString(mIdKey);
    }

    @Override
    public AuditNode put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
        return this;
    }

    @Override
    public AuditNode put(String name, boolean value) {
        // Boxing sends the primitive overloads through the catching put(String, Object), so they
        // never throw either.
        return put(name, (Object) value);
    }

    @Override
    public AuditNode put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public void addNodeToRoot(JSONObject root) throws JSONException {
        root.put(mName, this);
    }
}
