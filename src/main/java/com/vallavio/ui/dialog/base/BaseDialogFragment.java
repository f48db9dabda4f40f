package com.vallavio.ui.dialog.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Custom dialog fragment. Contains functionality that allow us to make dialog that can be:
 * <ul>
 * <li>adapted to Configuration changes, saving/restoring it's state</li>
 * </ul>
 */
public abstract class BaseDialogFragment extends DialogFragment{

	private final static String KEY_STATE_TITLE = "KEY_STATE_TITLE";
	private final static String KEY_STATE_MESSAGE = "KEY_STATE_MESSAGE";	
	protected DialogInterface.OnCancelListener mOnCancelListener;
	
    private String mTitle;
    private String mMessage;

    protected BaseDialogFragment() {
        super();
    }

    protected BaseDialogFragment(final String title, final String message) {
        super();
        mTitle = title;
        mMessage = message;
	}

	@Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
		
    	// The bundle is null on first creation, so the constructor values stand. After recreation
    	// the saved title and message replace them.
    	if (null != savedInstanceState) {
    		mTitle = savedInstanceState.getString(KEY_STATE_TITLE);
    		mMessage = savedInstanceState.getString(KEY_STATE_MESSAGE);
        }
        
		// Returns no dialog itself. An override that calls this first sees the restored values
		// through getTitle and getMessage.
		return null;
    }
    
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under fixed keys so onCreateDialog can read them back after a configuration
		// change.
		outState.putString(KEY_STATE_TITLE, mTitle);
		outState.putString(KEY_STATE_MESSAGE, mMessage);
	}
	
	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		// The listener is optional; the base cancel handling runs either way.
		if (mOnCancelListener != null) {
			mOnCancelListener.onCancel(dialog);
		}
	}
	
	/**
	 * Set a listener that is notified when the dialog is cancelled.
	 */
	public void setOnCancelListener(final DialogInterface.OnCancelListener l) {
		this.mOnCancelListener = l;
	}
	
	/**
	 * Get dialog title.
	 * Please override this method only if you know what you are doing
	 * @return the mTitle
	 */
	protected String getTitle() {
		return mTitle;
	} 
	
	/**
	 * Get dialog message.
	 * Please override this method only if you know what you are doing
	 * @return the mMessage
	 */
	protected String getMessage() {
		return mMessage;
	}	
}
