/*
 * Lists every file beneath a path recursively through the provider. Progress goes to a Messenger
 * supplied in the request, and cancellation goes through the base class's receiver and mCancel
 * flag. The listing is returned together with the last totals reported by the progress callback. A
 * provider failure becomes DataException, and a cancelled run becomes an NccRequestException
 * instead of partial results.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FileModel;
import com.vallavio.util.L;

import java.util.ArrayList;

public class GetNestedFilesOperation extends BaseFileOperation {
	public static final String TAG = "GetNestedFilesOperation";
	public static final String PARAM_PATH = "path";
	public static final String PARAM_MESSENGER = "messenger";
	public static final int NESTED_FILES_OPERATION = 15;
	public static final String RESULT_FILES = "files";
	public static final String RESULT_FILES_COUNT = "count files";
	public static final String RESULT_FILES_SIZE = "files size";

	/**
	 * These hold the last values passed to onProgress and become the result count and size. They
	 * stay 0 if the callback never fires.
	 */
	private long mTotalFiles;
	private long mTotalBytes;
	Messenger mMessenger;
	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		mMessenger = request.getParcelable(PARAM_MESSENGER);
		String path = request.getString(PARAM_PATH);
		CloudProvider provider = DropboxCloudProvider
				.getInstance(context);
		ArrayList<FileModel> nestedFiles=null;
		CloudProvider.OnFileProgressListener onProgress = new CloudProvider.OnFileProgressListener() {

			@Override
			public void onProgress(long bytes, long total) {
				mTotalFiles=total;
				mTotalBytes=bytes;
				Message msg=Message.obtain();
				msg.what=NESTED_FILES_OPERATION;
				// Bytes are sent in kilobytes through integer division, so 5000 bytes become 4.
				// The total is cast to int for arg2.
				msg.arg1=(int) (bytes/1024);
				msg.arg2=(int) total;
				L.d(TAG,"bytes "+bytes+"  kbytes "+msg.arg1);
				try {
					// A failed send is only logged; the listing continues without that progress
					// update.
					mMessenger.send(msg);
				} catch (RemoteException e) {
					L.e(TAG,e);
				}

			}
		};
		// The receiver is registered before listing and unregistered in finally, so it is removed
		// whether listing succeeds or throws.
		super.registerCancelReceiver(context);
		try {
			nestedFiles=provider.getRecursiveFiles(path, mCancel, onProgress);

		} catch (CloudStorageException e) {
			// A provider failure fails the request, rather than returning a null list.
			L.e(TAG,e);
			throw new DataException(e);
		} finally{
			super.unregisterCancelReceiver(context);
		}
		// A cancelled run throws GET_NESTED_FILES_CANCEL instead of returning partial results.
		if(mCancel.get()){
			throw new NccRequestException(NccRequestException.GET_NESTED_FILES_CANCEL);
		}
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(RESULT_FILES, nestedFiles);
		bundle.putLong(RESULT_FILES_COUNT, mTotalFiles);
		bundle.putLong(RESULT_FILES_SIZE, mTotalBytes);
		return bundle;
	}
	@Override
	public void onCancelOperation() {
		L.d(TAG, "CANCEL");		
	}

}
