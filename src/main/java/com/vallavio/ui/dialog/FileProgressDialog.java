/*
 * Shows a horizontal progress dialog for a long task. Its title, message, progress, id and extras
 * live in the fragment arguments. setProgress, setTitle and setMessage write the arguments first
 * and then update the live dialog, so a dialog rebuilt after rotation shows the latest values. The
 * Cancel button, the dialog's cancel listener and the fragment's onCancel all end in onCancel(),
 * which tells an OnStopProcessListener activity to stop the work.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.vallavio.R;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.util.L;

public class FileProgressDialog extends DialogFragment {

    public static final String TAG = "FileProgressDialog";
    protected static final String TITLE = "title";
    protected static final String MESSAGE = "msg";
    protected static final String ID = "id";
    protected static final String BUNDLE = "bundle";

    protected static final String PROGRESS = "progress";


    DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            L.d(DownloadFileOperation.TAG, "on Cancel onCancelListener ");
            onCancel();
        }
    };

    public interface OnStopProcessListener {
        /**
         * Receives the id and extras stored in the arguments by newInstance.
         */
        void onStopProcess(int id, Bundle extras);
    }

    /**
     * Uses the given bundle directly as the arguments, so it should carry the TITLE, MESSAGE, ID,
     * BUNDLE and PROGRESS keys. Missing keys read as null or 0.
     */
    public static FileProgressDialog newInstance(Bundle bundle) {
        FileProgressDialog dlg = new FileProgressDialog();
        dlg.setArguments(bundle);
        return dlg;
    }


    /**
     * Creates a new instance of the FileProgressDialog.
     *
     * @param title   the dialog title.
     * @param message the dialog message.
     * @return new instance of the FileProgressDialog
     */
    public static FileProgressDialog newInstance(int id, String title, String message, Bundle bundle) {
        FileProgressDialog dlg = new FileProgressDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putString(TITLE, title);
        args.putBundle(BUNDLE, bundle);
        args.putInt(PROGRESS, 0);
        args.putInt(ID, id);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArgs();
        if (args == null) {
            return null;
        }

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(args.getString(TITLE));
        progressDialog.setMessage(args.getString(MESSAGE));
        // Being cancelable means the back key also cancels, and that path reaches onCancel()
        // through onCancelDialogListener.
        progressDialog.setCancelable(true);
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), onCancelListener);

        progressDialog.setOnCancelListener(onCancelDialogListener);
        // Restores the last value written by setProgress when the dialog is rebuilt.
        progressDialog.setProgress(args.getInt(PROGRESS, 0));

        setRetainInstance(true);
        return progressDialog;

    }


    DialogInterface.OnCancelListener onCancelDialogListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            L.d(DownloadFileOperation.TAG, "on Cancel onCancelDialogListener ");
            FileProgressDialog.this.onCancel();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * For example, setProgress(40) before the dialog exists only stores 40, and onCreateDialog
     * applies it later. Once the dialog is shown, the bar moves at once.
     */
    public void setProgress(int progress) {

        getArgs().putInt(PROGRESS, progress);

        ProgressDialog dlg = (ProgressDialog) getDialog();
        if (dlg != null) {
            dlg.setProgress(progress);
        }
    }

    public void setTitle(String title) {

        getArgs().putString(TITLE, title);

        ProgressDialog dlg = (ProgressDialog) getDialog();
        if (dlg != null) {
            dlg.setTitle(title);
        }


    }

    public void setMessage(String message) {
        getArgs().putString(MESSAGE, message);
        ProgressDialog dlg = (ProgressDialog) getDialog();
        if (dlg != null) {
            dlg.setMessage(message);
        }

    }

    /**
     * Unlike ContextMenuDialog, a missing bundle is created and attached here. Later writes
     * therefore persist, and this method never returns null.
     */
    protected Bundle getArgs() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }

        return bundle;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, TAG);
    }

    protected void onCancel() {
        // Hosts that do not implement OnStopProcessListener get no notice.
        if (getActivity() instanceof OnStopProcessListener) {
            ((OnStopProcessListener) getActivity()).onStopProcess(getArgs().getInt(ID), getArgs().getBundle(BUNDLE));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from closing when its view is
        // destroyed on rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onCancel();
    }
}
