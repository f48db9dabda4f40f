/*
 * Asks for a login and a password, prefills the login from LocalStorage, and enables OK only while
 * the login passes EmailValidator. On OK the two entries are added to the caller's bundle under
 * RESULT_LOGIN and RESULT_PASSWORD and sent to the host activity through OnDialogListener.onOkay
 * with the dialog id. The Cancel button and other cancellation both go through onCancel, which
 * reports the id and bundle to the host. The OK state is first set in onResume, once the dialog's
 * buttons exist, and a TextWatcher on the login field then keeps it current.
 */
package com.vallavio.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.vallavio.R;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.util.EmailValidator;

public class VerifyDialog extends PromptDialogFragment {
    private static final String TITLE = "title";
    private static final String MESSAGE = "msg";

    public static final String TAG = "VerifyDialog";

    public static final String RESULT_LOGIN = "result_login";
    public static final String RESULT_PASSWORD = "result_password";

    EditText mLoginTextView;
    EditText mPasswordTextView;
    /**
     * Packs title, message, id and the caller's bundle into the arguments; the result callbacks
     * read id and bundle back from there.
     */
    public static VerifyDialog newInstance(int id, String title, String msg, Bundle bundle) {
        VerifyDialog f = new VerifyDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE, msg);
        args.putString(TITLE, title);
        args.putInt("id", id);
        args.putBundle("bundle", bundle);
        f.setArguments(args);

        return f;
    }
    /**
     * Returns null when no arguments were set.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        Bundle args = getArguments();
        if(args != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(args.getString(TITLE));
            builder.setPositiveButton(R.string.ok, onSet);
            builder.setNegativeButton(R.string.cancel, onCancel);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_verify_dialog, null);

            mLoginTextView = (EditText)view.findViewById(R.id.dlg_login_edit_text);
            // The watcher is attached before the prefill, but getDialog() is still null here. The
            // prefill therefore does not change the OK button; onResume checks it, and later edits
            // do.
            mLoginTextView.addTextChangedListener(textWatcher);
            String login = LocalStorage.getInstance().getEmail();
            mLoginTextView.setText(login);

            mPasswordTextView = (EditText)view.findViewById(R.id.dlg_password_edit_text);
            // The keyboard is opened in onResume only while this field holds focus.
            mPasswordTextView.requestFocus();

            builder.setView(view);
            dialog =  builder.create();
        }
        return dialog;
    }

    /**
     * The fields are read after dismiss; the EditText references stay usable because fields hold
     * them. Results go into the bundle passed to newInstance, or into a new one when none was
     * passed.
     */
    private DialogInterface.OnClickListener onSet = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Bundle b = getArgs().getBundle("bundle");
            if (b == null) {
                b = new Bundle();
            }
            dismiss();
            b.putString(RESULT_LOGIN, mLoginTextView.getText().toString());
            b.putString(RESULT_PASSWORD, mPasswordTextView.getText().toString());
            if (getActivity() instanceof BaseRetainDialog.OnDialogListener) {
                ((BaseRetainDialog.OnDialogListener) getActivity()).onOkay(getArgs().getInt("id"), b);
            }
        }
    };
    private DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Routes the Cancel button through onCancel so it reports to the host in the same way
            // as a back press.
            onCancel(dialogInterface);
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(getActivity() instanceof BaseRetainDialog.OnDialogListener) {
            ((BaseRetainDialog.OnDialogListener)getActivity()).onCancel(getArgs().getInt("id"), getArgs().getBundle("bundle"));
        }
    }

    @Override
    public void show(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, TAG);
        transaction.commitAllowingStateLoss();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
        // Retained across configuration changes; onCreateDialog then runs again and binds the
        // EditText fields to the new views.
        setRetainInstance(true);

    }
    private void showCenterToast(String text) {
        Toast msg = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        msg.setGravity(Gravity.CENTER, 0, 0);
        msg.show();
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
            // getDialog() is null while onCreateDialog is still building the view, so the button
            // update waits until the dialog exists.
            if (getDialog() != null){
                ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(verifyData());

            }
        }
    };
    /**
     * An empty login fails without calling EmailValidator.
     */
    private boolean verifyData(){
        return mLoginTextView.getText().length() != 0 &&
                EmailValidator.isValid(mLoginTextView.getText().toString());
    }


    private void showSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPasswordTextView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // By onResume the dialog has been shown and its buttons exist, so the OK state set here
        // covers the prefilled login.
        AlertDialog dlg = (AlertDialog) getDialog();
        if (dlg != null) {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(verifyData());
        }
        if(mPasswordTextView != null && mPasswordTextView.isFocused()) {
            // Posted so the keyboard request runs after the pending layout pass, once the field is
            // attached and focused.
            mPasswordTextView.post(new Runnable() {
                @Override
                public void run() {
                    showSoftKeyBoard();
                }
            });
        }
    }




}
