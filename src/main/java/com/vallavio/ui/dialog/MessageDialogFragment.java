/*
 * Alert dialog fragment built from the title and message that BaseDialogFragment keeps;
 * show(FragmentManager) adds it under the fixed TAG.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.vallavio.R;
import com.vallavio.ui.dialog.base.BaseDialogFragment;

/**
 * Shows a title and a message with one OK button, which calls the listener if one was given.
 */
public class MessageDialogFragment extends BaseDialogFragment {

    public static final String TAG = "MessageDialogFragment";

    /**
     * Not stored in the arguments, so a fragment the system recreates through the empty
     * constructor has no listener, and OK then only dismisses the dialog.
     */
    private DialogInterface.OnClickListener mOnClickListener;

    public MessageDialogFragment() {
        super();
    }

    public MessageDialogFragment(String title, String message) {
        super(title, message);
    }

    public MessageDialogFragment(String title, String message, DialogInterface.OnClickListener onClickListener) {
        super(title, message);
        mOnClickListener = onClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base call is still made, but its Dialog is not used; the AlertDialog built here is
        // what gets shown.
        super.onCreateDialog(savedInstanceState);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setMessage(getMessage())
                .setPositiveButton(R.string.ok, mOnClickListener)
                .create();
    }

    public void show(FragmentManager fragmentManager) {
        // The fixed TAG lets the dialog be found later with findFragmentByTag(TAG).
        show(fragmentManager, TAG);
    }
}
