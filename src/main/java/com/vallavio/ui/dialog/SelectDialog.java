/*
 * Shows a single-choice list whose title and items come from string and array resource IDs stored
 * in the fragment arguments, with one entry preselected. Tapping an entry reports its zero-based
 * position through the listener set by setListener and closes the dialog at once, so there is no
 * confirm button. The listener lives only in a field and not in the arguments, so a fragment
 * rebuilt from its arguments has none until setListener is called again.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class SelectDialog extends DialogFragment {
    public static final String TAG = "ShareTypeDialog";
    private static final String SELECTED = "SELECTED";
    private static final String ITEMS_ID = "ITEMS_ID";
    private static final String TITLE_ID = "TITLE_ID";

    public interface OnShareTypeListener {
        void onShareTypeSelect(int selected);
    }

    private OnShareTypeListener mListener;
    DialogInterface.OnClickListener onTypeSelect = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(mListener != null) {
                mListener.onShareTypeSelect(which);
            }
            SelectDialog.this.dismiss();
        }
    };

    /**
     * Everything is stored in arguments, so the framework can restore the title, items and
     * selection when it recreates the fragment.
     */
    public static SelectDialog newInstance(int selected, int itemsID, int titleID) {
        SelectDialog dlg = new SelectDialog();

        Bundle args = new Bundle();
        args.putInt(SELECTED, selected);
        args.putInt(ITEMS_ID, itemsID);
        args.putInt(TITLE_ID, titleID);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Style and cancelable are set before super.onCreate, ahead of onCreateDialog, which
        // builds the dialog from them.
        setRetainInstance(true);
        // A theme of 0 picks the default theme.
        setStyle(STYLE_NORMAL, 0);
        this.setCancelable(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = this.getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(args != null) {
            if(args.containsKey(TITLE_ID)) {
                builder.setTitle(args.getInt(TITLE_ID));
            }

            if(args.containsKey(ITEMS_ID)) {
                // A missing SELECTED key falls back to -1, which leaves no row checked; without
                // ITEMS_ID the dialog shows only its title.
                builder.setSingleChoiceItems(args.getInt(ITEMS_ID), args.getInt(SELECTED, -1),
                        onTypeSelect);
            }
        }

        return builder.create();

    }

    public void show(FragmentManager fm) {
        super.show(fm, TAG);
    }

    public void setListener(OnShareTypeListener listener) {
        this.mListener = listener;
    }

    public int getTitleID() {
        // Returns 0 when arguments are absent or lack the title key, so 0 means no title was
        // given.
        Bundle args = this.getArguments();
        int ret = 0;
        if(args != null)
            ret = args.getInt(TITLE_ID, 0);

        return ret;
    }
}
