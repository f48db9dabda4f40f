/*
 * Copies a cloud file into a target folder on the Dropbox-backed provider, records the copy as an
 * audit action and inserts the copied file's record into the local content provider. execute first
 * calls loadFromRequest, because every later step reads the mFile and mToFolder fields it fills.
 * When the overwrite flag is set, deleteConflictFile runs a DeleteFileOperation on the destination
 * path before copying. The audit action is sent in a finally block, so it goes out after success
 * and after failure. Only a successful copy updates mFile with its new path and parent id and
 * stores it.
 */
package com.vallavio.operation.cloudprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.audit.CopyAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.dropbox.DropboxCloudFile;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.Identity;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;

import java.io.File;

public class CopyFileOperation extends BaseOperation {

    public final static String TAG = "CopyFileOperation";

    public final static String PARAM_PATH_FILE = "file",
                               PARAM_PATH_TO_FOLDER = "folder",
                               PARAM_OVERWRITE = "overwrite";
    private CloudFile mFile;
    private CloudFile mToFolder;

    @Override
    public Bundle execute(Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {

        loadFromRequest(request);
        String pathFrom = mFile.getPath();
        String pathTo = mToFolder.getPath();
        // The folder path gets a trailing slash so the file name can be appended as a child:
        // folder "/docs" and file "a.txt" give "/docs/a.txt".
        if (!pathTo.endsWith("/")) {
            pathTo += "/";
        }

        boolean doRewrite = false;
        // A missing overwrite flag means no delete is attempted.
        if (request.contains(PARAM_OVERWRITE)) {
            doRewrite = request.getBoolean(PARAM_OVERWRITE);
        }
        if (doRewrite) {
            deleteConflictFile(context);
        }

        CopyAction action = new CopyAction(context);

        Identity identity = IdentityService.from(context).getPersonalIdentity();
        action.startAction(mFile, null, identity, null);
        // The destination entry for the audit is built from the joined path, because the copy does
        // not exist yet and cannot be looked up.
        CloudFile dstFile = new DropboxCloudFile(new File(pathTo+mFile.getName()));
        action.addDestinationItem(dstFile, null, identity, null);

        CloudProvider cp = DropboxCloudProvider.getInstance(context);
        try {
            cp.copy(pathFrom, pathTo + mFile.getName());
            action.endAction(true);
        } catch (CloudStorageException e) {
            // The action is ended as failed before the exception replaces the provider error, so
            // the finally block sends a completed action.
            action.endAction(false);
            throw new NccRequestException(1009);
        } finally {
            sendAction(action, context);
        }

        // Rebuilds the same destination path as pathTo plus the name.
        String newPath = mToFolder.getPath();
        if (!newPath.endsWith("/")) {
            newPath += "/";
        }
        newPath += mFile.getName();
        // mFile is changed in place to describe the copy, and that changed object is what saveFile
        // inserts.
        mFile.setPath(newPath);
        mFile.setParentId(mToFolder.getId());
        saveFile(context, mFile);
        return null;
    }

    private void saveFile(Context ctx, CloudFile file) {
        ContentResolver resolver = ctx.getContentResolver();
        ContentValues cv = file.toContentValues();
        resolver.insert(NccContent.CloudStorage.CONTENT_URI, cv);
    }

    private void loadFromRequest(Request request){
        mFile = request.getParcelable(PARAM_PATH_FILE);
        mToFolder = request.getParcelable(PARAM_PATH_TO_FOLDER);
    }

    /**
     * Builds the destination path the same way as execute and deletes it through a nested
     * DeleteFileOperation. That operation also removes local rows with that exact path. Any
     * exception is dropped, so the copy still goes ahead when nothing existed at the destination.
     */
    private void deleteConflictFile(final Context context) {
        String path = mToFolder.getPath();
        if (!path.endsWith("/")) {
            path += "/";
        }
        String pathFull = path + mFile.getName();
        try {
            Request request = CloudProviderRequestFactory.delete(pathFull);
            DeleteFileOperation operation = new DeleteFileOperation();
            operation.execute(context, request);
        } catch (Exception e) {

        }
    }


}
