/*
 * Holds the shared arguments and listener lookup for dialogs that report OK, Cancel or a chosen
 * value to an OnDialogListener. The four-argument constructor writes its values into the fragment
 * arguments through getArgs, so they outlive the framework recreating the fragment through the
 * no-argument constructor. The listener given to setListener lives only in a field, and
 * getListener falls back to the host activity when that field is null.
 */
package com.vallavio.ui.dialog.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Base of the dialogs that report to an OnDialogListener. The id, title, message and caller's
 * bundle travel in the fragment arguments under "id", "title", "message" and "bundle". Subclasses
 * that must keep their listener across a configuration change call setRetainInstance(true).
 */
public abstract class BaseRetainDialog extends DialogFragment {

    /**
     * Every callback gets back the id and bundle given at construction, so one listener can tell
     * several dialogs apart.
     */
    public interface OnDialogListener {
        void onOkay(int id, Bundle bundle);

        void onCancel(int id, Bundle bundle);

        void onSelect(int id, String value, Bundle bundle);
    }

    private OnDialogListener mListener;

    public BaseRetainDialog() {
        super();
    }

    public BaseRetainDialog(int id, String title, String message, Bundle bundle) {
        super();
        // getArgs may call setArguments, which the framework accepts only before the fragment is
        // added; inside the constructor that always holds.
        Bundle args = getArgs();
        args.putInt("id", id);
        args.putString("title", title);
        args.putString("message", message);
        // A null caller bundle is stored as-is and comes back as null.
        args.putBundle("bundle", bundle);
    }

    /**
     * Never returns null; a missing bundle is created and attached.
     */
    protected Bundle getArgs() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        return bundle;
    }

    public void setListener(OnDialogListener listener) {
        mListener = listener;
    }

    /**
     * The listener given to setListener, else the host activity if it is an OnDialogListener,
     * else null.
     */
    protected OnDialogListener getListener() {
        if (mListener != null) {
            return mListener;
        }
        // getActivity is null while the fragment is detached, and instanceof is false for null, so
        // this returns null rather than throwing.
        return getActivity() instanceof OnDialogListener ? (OnDialogListener) getActivity() : null;
    }
}
