/*
 * A named JSON array of AuditNode entries that also indexes each entry by its ID, and adds itself
 * to a root object under its name.
 */
package com.vallavio.audit;

import com.vallavio.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditNodeList extends JSONArray implements JSONable {
	private String mName;
	private Map<String, AuditNode> map;

	public AuditNodeList(String name) {
		map = new HashMap<String, AuditNode>();
		mName = name;
	}

	@Override
	public void addNodeToRoot(JSONObject root) throws JSONException {
		root.put(mName, this);
	}

	public JSONArray put(AuditNode value) {
		super.put(value);

		// An entry without an ID stays in the array but getByID cannot find it. A repeated ID
		// replaces the earlier index entry.
		if (!CommonUtil.isEmpty(value.getID())) {
			map.put(value.getID(), value);
		}

		return this;
	}

	public AuditNode getByID(String id) {
		return map.containsKey(id) ? map.get(id) : null;
	}
}
