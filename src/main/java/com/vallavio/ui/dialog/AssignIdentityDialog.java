/*
 * Shows a confirmation dialog naming a folder and an identity, both stored in the arguments by the
 * constructor, and reports the user's answer to the hosting activity. Yes sends "YES" and No sends
 * "NO" through sendSelected, together with the stored id and extras. Cancel closes the dialog
 * without reporting anything.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vallavio.R;
import com.vallavio.ui.dialog.base.BaseRetainDialog;

public class AssignIdentityDialog extends BaseRetainDialog {

    public static final String TAG = "AssignIdentityDialog";
    public static final String YEP = "YES";
    public static final String NOPE = "NO";

    public static final String FOLDER_NAME = "FOLDER_NAME";
    public static final String IDENTITY_FRIENDLY_NAME = "IDENTITY_FRIENDLY_NAME";

    // Default constructor
    public AssignIdentityDialog() {
    }

    /**
     * Passes null as the message because the body is the custom view built in getContent. The
     * folder and identity names go into the same arguments bundle, so they are read back when the
     * dialog is built.
     */
    public AssignIdentityDialog(int id, String title, String folderName, String identity, Bundle bundle) {
        super(id, title, null, bundle);
        getArgs().putString(FOLDER_NAME, folderName);
        getArgs().putString(IDENTITY_FRIENDLY_NAME, identity);
    }

    DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            sendSelected(YEP);
        }
    };

    DialogInterface.OnClickListener onNo = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            sendSelected(NOPE);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArgs().getString("title"));
        builder.setView(getContent());
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, onYes);
        builder.setNeutralButton(R.string.no, onNo);
        return builder.create();
    }

    View getContent() {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_assign_identity, null);
        TextView folderName = (TextView) content.findViewById(R.id.dlg_change_identity_folder_name);
        // The folder name is wrapped in double quotes, so Photos shows as "Photos". A missing name
        // shows as "null" because of string concatenation.
        folderName.setText("\"" + getArgs().getString(FOLDER_NAME) + "\"");

        TextView identityName = (TextView) content.findViewById(R.id.dlg_change_identity_identity_name);
        identityName.setText(getArgs().getString(IDENTITY_FRIENDLY_NAME));
        return content;
    }

    private void sendSelected(String value) {
        // The answer reaches only an activity that implements OnDialogListener; any other host
        // gets no callback. The id and extras are read from the arguments and passed along with
        // the value.
        if (getActivity() instanceof OnDialogListener) {
            ((OnDialogListener) getActivity()).onSelect(getArgs().getInt("id"), value, getArgs().getBundle("bundle"));
        }
    }


    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, TAG);
    }

}
