/*
 * Asks a yes/no question with a "don't ask again" check box and reports one of four answer strings
 * to the host through OnDialogListener.onSelect, together with the dialog id and the caller's
 * bundle. Yes and No each read the box when clicked to choose between the single answer and the
 * to-all answer. Cancel has no listener and reports nothing.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.CheckBox;

import com.vallavio.R;
import com.vallavio.ui.dialog.base.BaseRetainDialog;

public class WarningAbortPromptDialog extends BaseRetainDialog {
    public static final String TAG = "WarningAbortPromptDialog";

    /**
     * Answer strings passed to onSelect; YEP and NOPE go out as "YES" and "NO".
     */
    public static final String YEP_TO_ALL = "YEP_TO_ALL";
    public static final String NOPE_TO_ALL = "NOPE_TO_ALL";
    public static final String YEP = "YES";
    public static final String NOPE = "NO";

    public WarningAbortPromptDialog(int id, String title, String msg, Bundle bundle){
        super(id, title, msg, bundle);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArgs().getString("title"));
        builder.setMessage(getArgs().getString("message"));
        CheckBox checkBox = new CheckBox(getActivity());
        // The id lets the click handlers find the box through getDialog(), since no field keeps
        // it.
        checkBox.setId(R.id.warning_prompt_to_all_cb);
        checkBox.setText(R.string.dont_ask_again);
        builder.setView(checkBox);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, onYes);
        // No is the neutral button and reports through onSelect like Yes, while the negative
        // Cancel button reports nothing.
        builder.setNeutralButton(R.string.no, onNo);

        return builder.create();
    }

    DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            CheckBox checkBox = (CheckBox)getDialog().findViewById(R.id.warning_prompt_to_all_cb);
            // Example: a ticked box gives YEP_TO_ALL, an unticked one gives YEP.
            String answer = checkBox.isChecked()?YEP_TO_ALL:YEP;
            sendSelected(answer);
        }
    };
    DialogInterface.OnClickListener onNo = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            CheckBox checkBox = (CheckBox)getDialog().findViewById(R.id.warning_prompt_to_all_cb);
            String answer = checkBox.isChecked()?NOPE_TO_ALL:NOPE;
            sendSelected(answer);
        }
    };

    /**
     * Does nothing if the host activity does not implement OnDialogListener.
     */
    private void sendSelected(String answer) {
        if(getActivity() instanceof OnDialogListener){
            ((OnDialogListener)getActivity()).onSelect(getArgs().getInt("id"), answer, getArgs().getBundle("bundle"));
        }
    }

    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, TAG);
    }
}
