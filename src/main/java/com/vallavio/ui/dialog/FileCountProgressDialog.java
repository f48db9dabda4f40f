package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.vallavio.R;

/**
 * Spinner variant of FileProgressDialog: title, message and Cancel, with no progress value.
 */
public class FileCountProgressDialog extends FileProgressDialog {

    public static final String TAG = "PromptDialogFragment";
    public static final String ID = "id";

    public static final String TITLE = "title";
    /**
     * The parent's MESSAGE key "msg", so the inherited setMessage also updates what a rebuilt
     * dialog shows.
     */
    public static final String MESSAGE = "msg";
    public static final String BUNDLE = "bundle";

    private ProgressDialog mDownloadFileProgressDialog;


    /**
     * Creates a new instance of the {@link com.vallavio.ui.dialog.FileCountProgressDialog}.
     *
     * @param title   the dialog title.
     * @param message the dialog message.
     * @return new instance of the FileCountProgressDialog
     */
    public static FileCountProgressDialog newInstance(int id, String title, String message, Bundle extras) {
        FileCountProgressDialog dlg = new FileCountProgressDialog();

        // init values
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putInt(ID, id);
        args.putBundle(BUNDLE, extras);
        dlg.setArguments(args);

        return dlg;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent's dialog is discarded. The call still runs the parent's
        // setRetainInstance(true).
        super.onCreateDialog(savedInstanceState);

        // create dialog
        mDownloadFileProgressDialog = new ProgressDialog(getActivity());
        mDownloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDownloadFileProgressDialog.setTitle(getArgs().getString(TITLE));
        mDownloadFileProgressDialog.setMessage(getArgs().getString(MESSAGE));
        // Cancel goes through the parent's onCancel, which reports onStopProcess with the stored
        // id and extras.
        mDownloadFileProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), onCancelListener);
        return mDownloadFileProgressDialog;
    }


    @Override
    protected Bundle getArgs() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            // The new bundle is attached so later puts are kept.
            setArguments(bundle);
        }

        return bundle;
    }

    @Override
    public void show(FragmentManager fragmentManager) {
        // Shown under this class's own TAG, so fragment lookups must use it, not the parent's.
        super.show(fragmentManager, TAG);
    }
}
