/*
 * Asks the user for a file name in an editable field, prefilled from the constructor argument.
 * When Yes is pressed, it hands the entered text to the listener from the base class. A text
 * watcher keeps Yes enabled only while the name is non-empty and contains no "/".
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.vallavio.R;
import com.vallavio.ui.dialog.base.BaseRetainDialog;

public class EditBoxDialog extends BaseRetainDialog {
    public static final String TAG = "EditBoxDialog";
    public static final String FILE_NAME = "file name";

    public EditBoxDialog(int id, String title, String message, String fileName, Bundle bundle) {
        super(id, title, message, bundle);
        getArgs().putString(FILE_NAME, fileName);
    }

    EditText mEditText;
    DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Reports the current field text as the selected value, together with the stored id
            // and extras. No only closes the dialog.
            getListener().onSelect(getArgs().getInt("id"), mEditText.getText().toString(), getArgs().getBundle("bundle"));
        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, "notes.txt" enables Yes, while "" or "a/b" disables it. The prefilled
            // name is checked only after the first edit.
            boolean hasContent = s.length() > 0 && !s.toString().contains("/");
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(hasContent);

        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(getArgs().getString("title"));
        alertDialogBuilder.setMessage(getArgs().getString("message"));

        // Add custom view
        View view = View.inflate(getActivity(), R.layout.dialog_enter_filename, null);
        mEditText = (EditText) view.findViewById(R.id.file_name_editbox);
        // The text is set before the watcher is added. Otherwise afterTextChanged would run inside
        // onCreateDialog while getDialog() is still null.
        mEditText.setText(getArgs().getString(FILE_NAME));
        mEditText.addTextChangedListener(textWatcher);

        alertDialogBuilder.setView(view);
        alertDialogBuilder.setPositiveButton(R.string.yes, onYes);
        alertDialogBuilder.setNegativeButton(R.string.no, null);
        return alertDialogBuilder.create();
    }

    public void show(FragmentManager dlgFragmentManager) {
        super.show(dlgFragmentManager, TAG);
    }
}
