/*
 * Contract for audit parts that write themselves into a root JSON object.
 */
package com.vallavio.audit;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONable {
	void addNodeToRoot(JSONObject root) throws JSONException;
}
