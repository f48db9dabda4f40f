/*
 * Shows a list of string resources as a menu and passes the chosen resource id, with the caller's
 * extras, to MainActivity. newInstance stores the title, ids and extras in the fragment arguments.
 * onCreateDialog resolves the ids to text, and the click listener maps the clicked position back
 * to its id. The instance is retained, so onDestroyView keeps the dialog open across rotation.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.L;

public class ContextMenuDialog extends DialogFragment {

    public static final String TAG = "ContextMenuDialog";

    public static final String TITLE = "title";
    public static final String ITEMS = "items";
    public static final String BUNDLE = "bundle";

    /**
     * Creates a new instance of the ContextMenuDialog.
     *
     * @param items  items displayed on list
     * @param title  ,if need to add optional title for dialog
     * @param bundle if need to add optional bundle for dialog
     * @return new instance of the ContextMenuDialog
     */
    public static ContextMenuDialog newInstance(int[] items, String title, Bundle bundle) {
        ContextMenuDialog dlg = new ContextMenuDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putIntArray(ITEMS, items);
        args.putBundle(BUNDLE, bundle);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps the arguments and the click listener across configuration
        // changes. It also makes onDestroyView clear the dismiss message.
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArgs().getString(TITLE);
        // Without a title the dialog shows only the list.
        if (title != null) {
            builder.setTitle(title);
        }

        int[] itemsID = getArgs().getIntArray(ITEMS);

        if (itemsID != null) {
            // Each id is resolved to its text in order, so list position i matches itemsID[i]. A
            // null array gives a dialog with no items.
            String[] items = new String[itemsID.length];
            for (int i = 0; i < itemsID.length; i++)
                items[i] = getString(itemsID[i]);

            builder.setItems(items, onItemClick);

        }

        Dialog dlg = builder.create();
        // Touching outside closes the menu without any callback.
        dlg.setCanceledOnTouchOutside(true);

        return dlg;
    }

    DialogInterface.OnClickListener onItemClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (getActivity() instanceof MainActivity) {
                int[] items = getArgs().getIntArray(ITEMS);
                // Reports the resource id, not the position: with ids {A, B}, a tap on the second
                // row passes items[1], which is B. The bounds check drops positions past the end
                // of the array.
                if (items != null && which < items.length) {
                    ((MainActivity) getActivity()).onContextDialogSelected(getArgs().getBundle(BUNDLE), items[which]);

                }
            }
        }
    };

    public void disableItem(int index) {
        L.d(TAG, "disable");

    }

    /**
     * Falls back to an empty Bundle that is not attached to the fragment, so reads return null or
     * 0 instead of failing.
     */
    private Bundle getArgs() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        return args;
    }


    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from being dismissed when its
        // view is torn down during rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void show(FragmentManager dlgFragmentManager) {
        super.show(dlgFragmentManager, TAG);
    }
}
