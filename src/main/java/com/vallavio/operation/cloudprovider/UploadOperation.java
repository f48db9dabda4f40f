/*
 * Uploads one local file to a cloud path through the Dropbox provider, reports percent progress to
 * an optional Messenger and supports cancellation. execute loads the paths and messenger,
 * registers the cancel receiver, opens the file and starts the upload. Its finally block
 * unregisters the receiver and closes the stream. A cancel closes the stream under the running
 * upload, and the cancel flag turns the resulting failure into UPLOAD_CANCELLED. On success the
 * uploaded CloudFile is returned under RESULT_FILE.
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
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.exception.NccRequestException;
import com.vallavio.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UploadOperation extends BaseFileOperation {

    /**
     * Kept as a field so that onCancelOperation, called from outside execute, can close the stream
     * the upload is reading.
     */
    private FileInputStream mInputStream;
    private CloudProvider mCloudProvider;

    private String mLocalPath;
    private String mCloudPath;
    /**
     * Optional; when it is null, no progress messages are sent.
     */
    private Messenger mOutMessenger;
    /**
     * The what code of progress messages; their arg1 carries the percent.
     */
    public static final int COMMAND_PROGRESS_UPDATE = 10;
    public static final String TAG = "UploadOperation";

    public static final String PARAM_LOCAL_PATH = "local path";
    public static final String PARAM_CLOUD_PATH = "cloud path";

    public static final String RESULT_FILE = "uploaded file";
    public static final String PARAM_MESSENGER = "messenger";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {

        loadParams(request);
        // The receiver is registered before the stream opens and is removed in the finally block
        // on every exit path.
        registerCancelReceiver(context);

        mCloudProvider = DropboxCloudProvider.getInstance(context);

        // Reset to null so that a cancel arriving before the file is opened finds nothing to
        // close.
        mInputStream = null;
        CloudFile uploadedFile;
        try {
            File file = new File(mLocalPath);

            mInputStream = new FileInputStream(file);
            // The file length is passed as the total size, which becomes the max seen by the
            // progress listener.
            uploadedFile = mCloudProvider.startUpload(mCloudPath, mInputStream, file.length(), null, onProgress);
        } catch (CloudStorageException e) {
            L.e(TAG, e);
            // After a cancel the stream is closed under the provider, so its failure is reported
            // as UPLOAD_CANCELLED, not UPLOAD_EXCEPTION.
            int errorCode = !mCancel.get() ? NccRequestException.UPLOAD_EXCEPTION : NccRequestException.UPLOAD_CANCELLED;
            throw new NccRequestException(errorCode);
        } catch (FileNotFoundException e) {
            L.e(TAG, e);
            throw new NccRequestException(NccRequestException.UPLOAD_EXCEPTION);
        } finally {
            unregisterCancelReceiver(context);
            // The stream is closed whether the upload succeeded or failed; close errors are
            // ignored.
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {}
            }
        }

        // A cancel that arrives after the upload succeeded still discards the result and reports
        // UPLOAD_CANCELLED.
        if (mCancel.get()) {
            throw new NccRequestException(NccRequestException.UPLOAD_CANCELLED);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable(RESULT_FILE, uploadedFile);

        return bundle;
    }

    private void loadParams(Request request) {
        mLocalPath = request.getString(PARAM_LOCAL_PATH);
        mCloudPath = request.getString(PARAM_CLOUD_PATH);
        mOutMessenger = request.getParcelable(PARAM_MESSENGER);
    }

    CloudProvider.OnFileProgressListener onProgress = new CloudProvider.OnFileProgressListener() {
        @Override
        public void onProgress(long progress, long max) {
            if (mOutMessenger != null) {
                // Truncating percent: progress 2500 of max 10000 gives 25, and 999 of 1000 gives
                // 99.
                int percent = (int) ((double) progress / (double) max * 100.0);
                Message msg = Message.obtain();
                msg.what = COMMAND_PROGRESS_UPDATE;
                msg.arg1 = percent;
                try {
                    mOutMessenger.send(msg);
                } catch (RemoteException e) {
                    // A failed send is only printed; the upload continues and later updates are
                    // still attempted.
                    e.printStackTrace();
                }
            }
        }
    };

    // Closes the input stream to abort a running upload
    @Override
    public void onCancelOperation() {
        // Nothing is open before execute creates the stream, so there is nothing to abort.
        if (mInputStream == null) {
            return;
        }
        try {
            mInputStream.close();
        } catch (IOException e) {
        }
    }
}
