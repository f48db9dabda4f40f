/*
 * Base type for a cloud storage backend. It keeps the application context and a link listener, and
 * declares the operations a backend supplies: linking and unlinking the account, pause/resume
 * hooks, and listing, uploading, downloading, moving, copying, deleting and searching remote
 * files. Remote operations report storage failures as CloudStorageException and network failures
 * as ConnectionException. Transfers report progress through OnFileProgressListener, and link
 * results go through OnLinkListener.
 */
package com.vallavio.cloudprovider;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.model.FileModel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CloudProvider {

    private Context mContext;

    /**
     * Set through setOnLinkListener. Subclasses call it to report link results, and it stays null
     * until a listener is set.
     */
    protected OnLinkListener mOnLinkListener;

    protected CloudProvider(Context context) {
        // Storing the application context keeps a long-lived provider from holding on to the
        // Activity or Service that created it.
        mContext = context.getApplicationContext();
    }

    protected Context getContext() {
        return mContext;
    }

    public abstract void link();

    public abstract boolean isLinked();

    public abstract void unlink();

    /**
     * Replaces any previous listener; passing null clears it.
     */
    public void setOnLinkListener(OnLinkListener callback) {
        mOnLinkListener = callback;
    }

    public abstract void onResume();

    public abstract void onPause();

    public abstract void delete(String pathWithPrefix) throws CloudStorageException, ConnectionException;

    public abstract void unDelete(String name) throws CloudStorageException, ConnectionException;

    public abstract String getUserID() throws ConnectionException;

    public abstract String getUserDisplayName();

    public abstract CloudFile getFiles(CloudFile file) throws CloudStorageException, ConnectionException;

    public abstract String getFileRevision(CloudFile file) throws ConnectionException, CloudStorageException;

    public abstract long getFileSize(CloudFile file) throws ConnectionException, CloudStorageException;

    public abstract CloudFile mkdir(String path) throws CloudStorageException, ConnectionException;

    public abstract CloudFile startUpload(String to, InputStream inputstream, long filesize, String pathWithPrefix, OnFileProgressListener listener) throws CloudStorageException, ConnectionException;

    public abstract String downloadFile(String path, OutputStream output, OnFileProgressListener mOnFileProgressListener) throws CloudStorageException, ConnectionException;

    public abstract CloudFile getFileComment(String pathWithPrefix) throws CloudStorageException, ConnectionException;

    public abstract String getNCryptedBoxFileContent(String path) throws CloudStorageException, ConnectionException;

    public abstract void cancelUpload();

    public abstract boolean isFileExists(String name) throws ConnectionException;

    /**
     * Takes the cancellation flag as an AtomicBoolean so that another thread can set it while the
     * listing runs.
     */
    public abstract ArrayList<FileModel> getRecursiveFiles(String path, AtomicBoolean isCancelled, OnFileProgressListener onFileProgressListener) throws CloudStorageException;

    public abstract CloudFile move(String pathWithPrefix, String cloudPathWithProvider) throws CloudStorageException, ConnectionException;

    public abstract CloudFile copy(String pathWithPrefix, String cloudPathWithProvider) throws CloudStorageException, ConnectionException;

    public abstract List<CloudFile> find(String path, String keywords) throws CloudStorageException, ConnectionException;

    public static interface OnFileProgressListener {

        /**
         * Receives the amount transferred so far and the total for the current transfer.
         */
        public void onProgress(long downloaded, long size);
    }

    /**
     * Callbacks for the result of link().
     */
    public static interface OnLinkListener {

        public void onLinkSuccessful();

        public void onLinkFailed();

    }
}
