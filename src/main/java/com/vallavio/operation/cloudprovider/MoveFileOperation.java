/*
 * Moves one cloud file on the Dropbox provider and then writes its new location into the local
 * storage row. execute reads the file, and optionally a target folder, from the request. When
 * overwrite is set, it first deletes a same-named file in the target folder. The destination is
 * either the folder path joined with the file's name or the whole path of an explicit destination
 * file. After the provider move succeeds, the file's path, parent id, hash and possibly local
 * revision are updated. The row with the file's id is then rewritten, and the updated file is
 * returned under RESULT_FILE.
 */
package com.vallavio.operation.cloudprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;

public class MoveFileOperation extends BaseOperation {

    public static final String TAG = "MoveFileOperation";

    /**
     * The file being moved; it is loaded from the request, changed in place after the move and
     * returned in the result bundle.
     */
    private CloudFile mFile;
    public static final String PARAM_PATH_FILE = "file";
    public static final String PARAM_PATH_FILE_DESTINATION = "destination path";
    public static final String PARAM_PATH_TO_FOLDER = "folder";
    public static final String PARAM_OVERWRITE = "overwrite";

    public static final String RESULT_FILE = TAG + "/result file";

    /**
     * The target folder, taken from the request, or looked up after the move from the
     * destination's parent path; its id becomes the file's new parent id.
     */
    private CloudFile mToFolder;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        loadFromRequest(request);

        String pathFrom = mFile.getPath();
        String pathTo;

        boolean overwrite = false;
        if (request.contains(PARAM_OVERWRITE)) {
            overwrite = request.getBoolean(PARAM_OVERWRITE);
        }
        // The conflicting file is deleted before the move is attempted, so it is gone even if the
        // move then fails.
        if (overwrite) deleteConflictFile(context);

        if (request.contains(PARAM_PATH_TO_FOLDER)) {
            mToFolder = request.getParcelable(PARAM_PATH_TO_FOLDER);

            pathTo = mToFolder.getPath();
            // Adds a separator only when it is missing: folder "/docs" and file "a.txt" give
            // "/docs/a.txt", and "/docs/" gives the same.
            if (!pathTo.endsWith("/")) {
                pathTo = pathTo + "/";
            }
            pathTo = pathTo + mFile.getName();
        } else {
            // Without a folder parameter, the destination file's path is used as it is, so its
            // last segment can differ from the source name.
            CloudFile dstFile = request.getParcelable(PARAM_PATH_FILE_DESTINATION);
            pathTo = dstFile.getPath();
        }

        CloudProvider provider = DropboxCloudProvider.getInstance(context);
        CloudFile resCloudFile;
        try {
            resCloudFile = provider.move(pathFrom, pathTo);
        } catch (CloudStorageException e) {
            // A provider failure becomes MOVE_FILE_EXCEPTION before any local field or row is
            // changed.
            throw new NccRequestException(NccRequestException.MOVE_FILE_EXCEPTION);
        }

        mFile.setPath(pathTo);
        // For an explicit destination, the parent folder is found in the local store by the parent
        // path of the new path.
        if (mToFolder == null) {
            CloudFile fileTo = new CloudFile(pathTo);
            mToFolder = CloudFileService.from(context).findFileByPath(fileTo.getParentPath());
        }
        mFile.setParentId(mToFolder.getId());
        mFile.setHash(resCloudFile.getHash());
        // The local revision is replaced only when one was already recorded, which keeps it in
        // step with the new hash.
        if (CommonUtil.isNotEmpty(mFile.getLocalRevision())) {
            mFile.setLocalRevision(mFile.getHash());
        }

        ContentResolver resolver = context.getContentResolver();
        // Only the row whose ID column equals the file's id is updated, using every value from
        // toContentValues.
        resolver.update(NccContent.CloudStorage.CONTENT_URI,
                mFile.toContentValues(),
                NccContent.CloudStorage.Columns.ID.getName() + " = " + mFile.getId(), null);

        Bundle bundle = new Bundle();
        bundle.putParcelable(RESULT_FILE, mFile);

        return bundle;
    }

    /**
     * Builds the same folder-plus-name path as execute and runs DeleteFileOperation on it
     * synchronously; any exception it raises is swallowed, so the move goes ahead.
     */
    private void deleteConflictFile(Context context) {
        String path = mToFolder.getPath();
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        path = path + mFile.getName();
        try {
            Request request = CloudProviderRequestFactory.delete(path);
            DeleteFileOperation deleteFile = new DeleteFileOperation();
            deleteFile.execute(context, request);
        } catch (Exception e) {
        }
    }

    private void loadFromRequest(Request request) {
        mFile = request.getParcelable(PARAM_PATH_FILE);
        mToFolder = request.getParcelable(PARAM_PATH_TO_FOLDER);
    }
}
