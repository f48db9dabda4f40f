/*
 * Builds a platform AlertDialog whose title and message come from BaseDialogFragment's getters,
 * and whose OK and Cancel buttons pass clicks straight to the listeners given to the four-argument
 * constructor.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.vallavio.R;
import com.vallavio.ui.dialog.base.BaseDialogFragment;

/**
 * Shows a title and a message with OK and Cancel buttons, which call the given listeners (either
 * may be null).
 */
public class SimplePromptDialog extends BaseDialogFragment {

    private DialogInterface.OnClickListener mOkListener;
    private DialogInterface.OnClickListener mCancelListener;

    /**
     * The framework uses this constructor when it recreates the fragment, and both listener fields
     * then stay null; a button with a null listener just dismisses the dialog.
     */
    public SimplePromptDialog() {
        super();
    }

    public SimplePromptDialog(String title, String message, DialogInterface.OnClickListener okListener,
                              DialogInterface.OnClickListener cancelListener) {
        super(title, message);
        mOkListener = okListener;
        mCancelListener = cancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog the super call returns is not used; the AlertDialog built below is the one
        // shown.
        super.onCreateDialog(savedInstanceState);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setMessage(getMessage())
                .setPositiveButton(R.string.ok, mOkListener)
                .setNegativeButton(R.string.cancel, mCancelListener)
                .create();
    }
}
