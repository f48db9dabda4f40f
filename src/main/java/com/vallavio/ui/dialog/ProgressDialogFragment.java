package com.vallavio.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.vallavio.ui.dialog.base.BaseDialogFragment;

/**
 * Indeterminate spinner showing the title and message kept by BaseDialogFragment.
 */
public class ProgressDialogFragment extends BaseDialogFragment {


    public static final String TAG = "ProgressDialogFragment";


    /**
     * Default constructor
     */
    public ProgressDialogFragment() {
        super();
    }

    /**
     * Constructor with a dialog title and message.
     *
     * @param title the dialog title.
     * @param message the dialog message.
     */
    public ProgressDialogFragment(String title, String message) {
        super(title, message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog is discarded; only the ProgressDialog below is shown.
        super.onCreateDialog(savedInstanceState);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getTitle());
        dialog.setMessage(getMessage());
        // Indeterminate, so no progress value is ever shown.
        dialog.setIndeterminate(true);
        return dialog;
    }
}
