/*
 * Collects a folder name and a checkbox state and passes both to the OnNameSelectedListener held
 * in the public listener field. newInstance stores the title and message in the arguments.
 * onCreateDialog builds the view and wires up the text watcher, and onResume shows the keyboard
 * and syncs the Create button with the field. The instance is retained, so the listener and the
 * view references survive configuration changes.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.vallavio.R;

public class EnterFolderNameDialog extends DialogFragment {


    /**
     * Listener notified with the entered folder name and the checkbox state
     */
    public interface OnNameSelectedListener {
        void onNameSelected(String folderName, boolean shared);
    }

    private static final String TITLE = "title";
    private static final String MESSAGE = "msg";
    public static final String TAG = "CreateFolderDialog";
    EditText mFolderName;
    /**
     * Set by the caller after newInstance. When it is null, Create only closes the dialog.
     */
    public OnNameSelectedListener listener;
    CheckBox mCheckBox;

    /**
     * Create the dialog instance
     */
    public static EnterFolderNameDialog newInstance(String title, String message) {
        EnterFolderNameDialog dlg = new EnterFolderNameDialog();
        Bundle bundle = new Bundle();
        bundle.putString(MESSAGE, message);
        bundle.putString(TITLE, title);
        dlg.setArguments(bundle);
        return dlg;
    }

    DialogInterface.OnClickListener onSet = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The dialog is dismissed first. The name and checkbox state are then read from the
            // views these fields still reference.
            dismiss();
            if (listener != null) {
                listener.onNameSelected(mFolderName.getText().toString(), mCheckBox.isChecked());
            }

        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null) {
            // Without arguments no dialog is built; newInstance always supplies them.
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(TITLE));
        builder.setPositiveButton(R.string.create, onSet);
        builder.setNegativeButton(R.string.cancel, null);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.folder_name, null);
        mFolderName = (EditText) view.findViewById(R.id.dlg_folder_name_edit);
        mFolderName.addTextChangedListener(textWatcher);
        // Focus goes to the name field so the keyboard requested in onResume targets it.
        mFolderName.requestFocus();
        mCheckBox = (CheckBox) view.findViewById(R.id.dlg_folder_name_check_private);
        builder.setView(view);

        return builder.create();
    }


    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        @Override
        public void afterTextChanged(Editable s) {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() > 0);

        }
    };

    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, TAG);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        // Retaining the instance keeps the listener field, which is not saved in the arguments,
        // across rotation.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFolderName != null) {
            // Posting defers the keyboard request to the field's message queue, so it runs after
            // onResume returns.
            mFolderName.post(new Runnable() {
                @Override
                public void run() {
                    showSoftKeyBoard();

                }
            });
        }

        // getButton returns null until the AlertDialog has created its views, hence the check. On
        // every resume OK is enabled only while the field holds text, e.g. text restored after a
        // rotation.
        Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setEnabled(mFolderName.getText().length() > 0);
        }

    }

    private void showSoftKeyBoard() {
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the input method may decline.
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(mFolderName, InputMethodManager.SHOW_IMPLICIT);
    }
}
