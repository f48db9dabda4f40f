/*
 * Shows a cancelable alert with a title, a message and Cancel and OK buttons, taking its text from
 * the bundle returned by getArgs and reporting the pressed button to the listener from
 * getListener. Both button handlers pass the same "id" integer and "bundle" extras, so one
 * listener can tell several prompts apart. The instance is retained across configuration changes,
 * and show attaches it under a fixed tag.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.vallavio.R;
import com.vallavio.ui.dialog.base.BaseRetainDialog;

public class PromptDialogFragment extends BaseRetainDialog {
    public static final String TAG = "PromptDialogFragment";
    DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The listener is looked up on each click rather than cached, so one set after the
            // dialog was built is still reached; with a null listener the click does nothing here.
            BaseRetainDialog.OnDialogListener listener = PromptDialogFragment.this.getListener();
            if(listener != null) {
                listener.onCancel(getArgs().getInt("id"), getArgs().getBundle("bundle"));
            }
        }
    };
    DialogInterface.OnClickListener onOkey = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            BaseRetainDialog.OnDialogListener listener = PromptDialogFragment.this.getListener();
            if(listener != null) {
                listener.onOkay(getArgs().getInt("id"), getArgs().getBundle("bundle"));
            }
        }
    };

    public PromptDialogFragment() {
        super();
    }

    public PromptDialogFragment(int id, String title, String message, Bundle bundle) {
        super(id, title, message, bundle);
    }

    public static PromptDialogFragment newInstance(int id, String title, String message,
                                                   Bundle bundle) {
        return new PromptDialogFragment(id, title, message, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps these handler fields and their fragment across
        // configuration changes instead of recreating them.
        this.setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = this.getArgs();
        // Without arguments no dialog is built and null goes back to the framework.
        if(args == null)
            return null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"));
        builder.setMessage(args.getString("message"));
        // A back press or outside touch then closes the dialog without running either onCancel or
        // onOkey.
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.cancel, onCancel);
        builder.setPositiveButton(R.string.ok, onOkey);

        return builder.create();
    }

    public void show(FragmentManager fm) {
        super.show(fm, TAG);
    }
}
