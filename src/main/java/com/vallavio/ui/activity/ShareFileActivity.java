/*
 * Adds nothing of its own; every behaviour comes from BaseCheckPinDDActivity.
 */
package com.vallavio.ui.activity;

import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;

public class ShareFileActivity extends BaseCheckPinDDActivity {
}
