/*
 * Lets a file operation be cancelled from elsewhere. A subclass registers a receiver for the
 * CANCEL_AUTHORITY broadcast; when the broadcast arrives, mCancel is set and onCancelOperation is
 * called.
 */
package com.vallavio.operation.cloudprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.util.L;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseFileOperation implements RequestService.Operation {
	public static final String CANCEL_AUTHORITY = "COM.VALLAVIO.OPERATION.FILEPROCESS.CANCEL";			
	
	public abstract void onCancelOperation();
	
	private static final String TAG = "BaseFileOperation";
	
	protected CancelBroadcastReceiver mReceiver;
	
	/**
	 * Atomic so that a set made on the receiver's thread is seen by the thread running the
	 * operation; nothing here resets it, so once it is set it stays set.
	 */
	protected AtomicBoolean mCancel = new AtomicBoolean(false);
	
	
	protected void registerCancelReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(CANCEL_AUTHORITY);
		mReceiver = new CancelBroadcastReceiver();
		context.registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Any exception, such as unregistering a receiver that was never registered, is logged and
	 * swallowed.
	 */
	protected void unregisterCancelReceiver(Context context) {
		try {
			context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}
	
	public class CancelBroadcastReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			mCancel.set(true);
			onCancelOperation();
		}
    } 
}
