/*
 * Single-method callback that is handed an array of section strings.
 */
package com.drabenix.android.widget;

public interface OnSectionsUpdateListener {
	public void onSectionsUpdate(String[] sections);
}
