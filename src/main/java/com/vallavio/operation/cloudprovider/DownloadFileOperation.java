/*
 * Downloads a cloud file to a local file, reports progress through an optional Messenger, supports
 * cancellation and then stores the file's embedded policy and hash locally. execute registers a
 * cancel receiver and opens the output stream. It keeps the stream in mOutputStream so
 * onCancelOperation can close it while the download is running. The mCancel flag is checked in the
 * progress callback, after saving, in each catch block and once more after cleanup, so every
 * cancelled run ends with DOWNLOAD_CANCELED. After the download, NccClientAndroid reads the local
 * file's comment, which is applied as the policy and returned. An OpenFileAction audit is sent
 * only after a successful run that asked for it.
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
import com.vallavio.audit.OpenFileAction;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.SaveActionOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadFileOperation extends BaseFileOperation {

    public static final String TAG = DownloadFileOperation.class.getSimpleName();

    /**
     * Values for Message.what; this class itself only sends COMMAND_DOWNLOAD_ON_PROGRESS, with the
     * percentage in arg1.
     */
    public static final int COMMAND_DOWNLOAD_FAILED = 2;
    public static final int COMMAND_DOWNLOAD_ON_PROGRESS = 3;
    public static final int COMMAND_CANCEL_DOWNLOAD = 4;
    public static final int COMMAND_DOWNLOAD_CANCELED = 5;

    public static final String PARAM_CLOUD_FILE = "cDownloadFileOperation.PARAM_CLOUD_FILE";
    public static final String PARAM_FOLDER = "DownloadFileOperation.PARAM_FOLDER";
    public static final String PARAM_LOCAL_FOLDER = "DownloadFileOperation.PARAM_LOCAL_FOLDER";
    public static final String PARAM_MESSENGER = "DownloadFileOperation.PARAM_MESSENGER";
    public static final String PARAM_AUDIT = "DownloadFileOperation.PARAM_AUDIT";
    public static final String PARAM_MODE = "DownloadFileOperation.PARAM_MODE";

    public static final String RESULT_PATH = "com.vallavio.operation.cloudprovider.DownloadFileOperation.PARAM_MESSENGER";
    public static final String RESULT_MODE = "com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_MODE";
    public static final String RESULT_REV = "com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_REVISION";
    public static final String RESULT_COMMENT = "com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_COMMENT";

    /**
     * Instance state: mOutputStream is written by execute and read by onCancelOperation, so
     * cancelling only works on the same instance that is downloading.
     */
    private UserAction mAction;
    private OutputStream mOutputStream;

    @Override
    public Bundle execute(Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {
        L.d(TAG, "execute");

        CloudFile file = request.getParcelable(PARAM_CLOUD_FILE);
        FileDownloadMode mode = request.getParcelable(PARAM_MODE);
        FileOutputStream fos = null;
        File localFile = null;
        final Messenger msgr = request.getParcelable(PARAM_MESSENGER);
        CloudProvider cp = DropboxCloudProvider.getInstance(context);
        // A missing audit flag means no audit action is sent.
        boolean audit = isAudit(request);
        String hash = null;

        String comment = null;
        try {
            L.d(TAG, "register");
            // The receiver is registered inside the try, so the finally block unregisters it on
            // every exit, including failures while opening the file.
            registerCancelReceiver(context);
            // With a local folder, the file keeps its cloud name inside that directory; otherwise
            // FileUtil.getFilePath picks the location.
            if (request.contains(PARAM_LOCAL_FOLDER)){
                File directory = new File(request.getString(PARAM_LOCAL_FOLDER));
                localFile = new File(directory, file.getName());
            } else {
                localFile = FileUtil.getFilePath(file.getName(), false);
            }
            fos = new FileOutputStream(localFile);
            // Kept so onCancelOperation can close it. Writes after the close then fail, and the
            // catch blocks turn that into DOWNLOAD_CANCELED because mCancel is set.
            mOutputStream = fos;
            // The provider writes into fos and returns a hash, which becomes the stored hash and,
            // in FAVORITE mode, also the local revision.
            hash = cp.downloadFile(file.getPath(), fos, new CloudProvider.OnFileProgressListener() {
                @Override
                public void onProgress(long read, long size) {
                    L.d(TAG, "onProgress: " + read + " / " + size);
                    // Progress messages stop once a cancel is requested, and none are sent when
                    // the request carries no Messenger.
                    if (!mCancel.get() && msgr != null) {
                        Message message = Message.obtain();
                        message.what = COMMAND_DOWNLOAD_ON_PROGRESS;
                        // Multiplying before dividing keeps integer precision: 512 of 2048 gives
                        // 51200 / 2048 = 25, whereas 512 / 2048 * 100 would give 0. An empty file
                        // (size 0) gives 0.
                        message.arg1 = size > 0 ? (int) ((read * 100) / size) : 0;
                        try {
                            msgr.send(message);
                        } catch (RemoteException e) {
                            L.e(TAG, e);
                        }
                    }
                }
            });

            // The comment is read from the downloaded local copy, so the file must be complete at
            // this point. The same text is returned under RESULT_COMMENT.
            comment = NccClientAndroid.getFileComment(localFile.getPath());
            file.getProperties().setPolicy(comment);
            file.getProperties().parseFromPolicy();

            file.setHash(hash);
            // Only FAVORITE mode records the downloaded hash as the local revision.
            if (mode == FileDownloadMode.FAVORITE) {
                file.setLocalRevision(hash);
            }
            CloudFileService.from(context).save(file);
            // The record is saved before this check, so a cancel that arrives during the save
            // still leaves the saved record but makes the call fail.
            if (mCancel.get()) {
                throw new NccRequestException(NccRequestException.DOWNLOAD_CANCELED);
            }
        } catch (CloudStorageException e) {
            if (mCancel.get()) {
                throw new NccRequestException(NccRequestException.DOWNLOAD_CANCELED);
            }
            // Provider errors without a cancel request become a ConnectionException.
            throw new ConnectionException();
        } catch (Exception e) {
            L.e(TAG, e);
            // DOWNLOAD_CANCELED is the code used whenever mCancel is set, here and in the other
            // branches. Any other failure becomes DOWNLOAD_FALED.
            int errorCode = mCancel.get() ? NccRequestException.DOWNLOAD_CANCELED : NccRequestException.DOWNLOAD_FALED;
            throw new NccRequestException(errorCode);
        } finally {
            L.d(TAG, "unregister");
            unregisterCancelReceiver(context);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }

        // Catches a cancel that arrived after the last check inside the try, for example during
        // cleanup.
        if (mCancel.get()) {
            throw new NccRequestException(NccRequestException.DOWNLOAD_CANCELED);
        }

        // Audit happens only here, after a complete and uncancelled download; the action is
        // started and ended at once as successful.
        if (audit) {
            mAction = new OpenFileAction(context);
            mAction.startAction(file, null, IdentityService.from(context).getPersonalIdentity(), null);
            mAction.endAction(true);
            sendAction(context);
        }
        Bundle b = new Bundle();
        b.putString(RESULT_PATH, localFile != null ? localFile.getAbsolutePath() : null);
        b.putParcelable(RESULT_MODE, mode);
        b.putString(RESULT_COMMENT, comment);
        L.d(TAG, "execute finished..");
        return b;
    }

    /**
     * Sends mAction through a synchronous SaveActionOperation and only logs errors, so a failed
     * audit cannot fail the download.
     */
    private void sendAction(Context context) {
        Request req = CloudProviderRequestFactory.sendAction(mAction);
        SaveActionOperation operation = new SaveActionOperation();
        try {
            operation.execute(context, req);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    private boolean isAudit(Request request) {
        boolean result = false;
        if (request.contains(PARAM_AUDIT)) {
            result = request.getBoolean(PARAM_AUDIT);
        }
        return result;
    }

    @Override
    public void onCancelOperation() {
        L.d(TAG, "cancel");
        try {
            // Closing the stream makes the running download fail its next write. An IOException
            // here is ignored because the stream is being abandoned. Before the stream is opened
            // there is nothing to close.
            if (mOutputStream != null) mOutputStream.close();
        } catch (IOException e) {
            // Nothing to do
        }
    }

    /**
     * Treats a name as valid when File.getCanonicalPath succeeds; the file does not need to exist,
     * and an IOException gives false.
     */
    public static boolean isFilenameValid(String file) {
        File f = new File(file);
        try {
            f.getCanonicalPath();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
