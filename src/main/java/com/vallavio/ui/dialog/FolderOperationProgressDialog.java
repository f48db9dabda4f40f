/*
 * Reuses FileProgressDialog's argument storage, update setters and cancel path, and adds a Run in
 * background button that hands the operation's id and extras to MainActivity. The progress bar
 * hides the numeric count beside it. It does this with setProgressNumberFormat on Honeycomb and
 * later, and with reflection on older releases. Unlike its parent, it turns instance retention off
 * when building the dialog, so the fragment is recreated after configuration changes.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.vallavio.R;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.L;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FolderOperationProgressDialog extends FileProgressDialog {

    public static final String TAG = "FolderOperationProgressDialog";


    DialogInterface.OnClickListener onBackgroundClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only a MainActivity host is told. The dialog still closes after the button click, as
            // AlertDialog buttons do.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).onOperationBackground(getArgs().getInt(ID), getArgs().getBundle(BUNDLE));
            }

        }
    };

    /**
     * Creates a new instance of the FolderOperationProgressDialog.
     *
     * @param title   the dialog title.
     * @param message the dialog message.
     * @return new instance of the FolderOperationProgressDialog
     */
    public static FolderOperationProgressDialog newInstance(int id, String title, String message, Bundle bundle) {
        FolderOperationProgressDialog dlg = new FolderOperationProgressDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putString(TITLE, title);
        args.putBundle(BUNDLE, bundle);
        args.putInt(PROGRESS, 0);
        args.putInt(ID, id);
        dlg.setArguments(args);

        L.d(TAG, "newInstance");
        return dlg;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArgs();
        if (args == null) {
            return null;
        }

        // The count is hidden in the dialog's own onCreate because ProgressDialog creates the
        // number view there; before that call there is nothing to hide.
        ProgressDialog progressDialog = new ProgressDialog(getActivity()) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // A null format removes the "current/max" text, such as "3/10", leaving the
                    // bar and the percentage.
                    setProgressNumberFormat(null);
                } else {
                    hideProgressNumberBeforeHoneycomb(this);
                }
            }
        };

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setTitle(args.getString(TITLE));
        progressDialog.setMessage(args.getString(MESSAGE));
        progressDialog.setCancelable(true);
        // Outside touches are ignored, but the back key still cancels and reaches onCancel().
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), onCancelListener);
        progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.run_in_background), onBackgroundClick);

        progressDialog.setOnCancelListener(onCancelDialogListener);
        progressDialog.setProgress(args.getInt(PROGRESS, 0));

        L.d(TAG, "onCreateDialog");

        // Overrides the true value set in FileProgressDialog.onCreate. As a result, onDestroyView
        // skips clearing the dismiss message, and a rotation rebuilds the fragment from its
        // arguments.
        setRetainInstance(false);

        return progressDialog;

    }

    // Hides the progress number of the dialog through reflection where setProgressNumberFormat is unavailable.
    @SuppressWarnings("unchecked")
    private void hideProgressNumberBeforeHoneycomb(ProgressDialog dialog) {
        try {
            // Get the object of the method 'setVisibility' in TextView
            Class[] setVisibilityParameters = new Class[1];
            setVisibilityParameters[0] = Integer.TYPE;
            final Method setVisibilityMethod = TextView.class.getMethod("setVisibility", setVisibilityParameters);
            // Get the object of the field of the class 'ProgressDialog'
            Class progressDialogClass = dialog.getClass().getSuperclass();
            Field[] fields = progressDialogClass.getDeclaredFields();
            for (Field field : fields) {
                // Matches the field name case-insensitively. The view is then hidden by invoking
                // setVisibility(View.GONE) reflectively.
                if (field.getName().equalsIgnoreCase("mProgressNumber")) {
                    field.setAccessible(true);
                    // This is the field 'mProgressNumber' in the class ProgressDialog
                    TextView progressNumberTextView = (TextView) field.get(dialog);
                    // Invoke the method 'setVisibility' on the 'mProgressNumber' object - this is simply : mProgressNumber.setVisibility(View.GONE)
                    setVisibilityMethod.invoke(progressNumberTextView, View.GONE);
                }
            }

        } catch (Exception e) {
            // Any reflective failure is logged, and the dialog is shown with the count visible.
            L.e(TAG, "Failed to invoke the progressDialog method 'setVisibility' and set 'mProgressNumber' to GONE." + e);
        }
    }


    @Override
    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, TAG);
    }
}
