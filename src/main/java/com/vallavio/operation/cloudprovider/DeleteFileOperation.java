/*
 * Deletes a file by path from the Dropbox-backed provider and, unless the request asks to touch
 * only the cloud, removes local rows with that path. A FileDeleteAction is started first, while
 * startLog can still find the stored file and its inherited policy. The local row is deleted next,
 * then the cloud file. The action is ended with the outcome and sent from the finally block unless
 * auditing is turned off. CopyFileOperation also runs this class directly when overwriting.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.audit.FileDeleteAction;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.dropbox.DropboxCloudFile;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.operation.vallavio.SaveActionOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.File;

public class DeleteFileOperation implements RequestService.Operation {

    public static final String TAG = DeleteFileOperation.class.getSimpleName();

    public static final String
            PARAM_PATH = "DeleteFileOperation.PARAM_PATH",
            PARAM_NO_AUDITING = "DeleteFileOperation.no auditing",
            PARAM_ONLY_CLOUD = "DeleteFileOperation.only cloud";

    /**
     * Set again on every execute call from the request flag; it defaults to false, which means the
     * deletion is audited.
     */
    public boolean noAuditing = false;


    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException,
            DataException,
            CustomRequestException {
        String path = request.getString(PARAM_PATH);
        noAuditing = request.contains(PARAM_NO_AUDITING) && request.getBoolean(PARAM_NO_AUDITING);
        L.d(TAG, "path: " + path);

        // This must run before the local delete, because startLog looks the file up by path in
        // local storage; afterwards it would only find a bare file built from the path.
        FileDeleteAction action = startLog(context, path);

        boolean onlyFromCloud = false;
        if (request.contains(PARAM_ONLY_CLOUD)) {
            onlyFromCloud = request.getBoolean(PARAM_ONLY_CLOUD);
        }
        if (!onlyFromCloud) {
            // Matches the PATH column exactly, so only rows for that precise path are removed and
            // paths below it are not matched.
            String selection = NccContent.CloudStorage.Columns.PATH.getName()+" = ?";
            String[] args = new String[] {path};
            context.getContentResolver().delete(
                    NccContent.CloudStorage.CONTENT_URI,
                    selection,
                    args);
        }

        CloudProvider cp = DropboxCloudProvider.getInstance(context);
        try {
            cp.delete(path);
            action.endAction(true);
        } catch (CloudStorageException e) {
            action.endAction(false);
            // When the cloud delete fails, the action is ended as failed and the provider error
            // becomes a DataException. Any local row has already been removed at this point unless
            // only-cloud was requested.
            throw new DataException();
        } finally {
            if (!noAuditing) {
                sendAction(action, context);
            }
        }
        return null;
    }

    /**
     * Runs SaveActionOperation synchronously and only logs its errors, so auditing cannot change
     * the result of the deletion.
     */
    protected void sendAction(UserAction action, Context context) {
        Request req = CloudProviderRequestFactory.sendAction(action);
        SaveActionOperation operation = new SaveActionOperation();
        try {
            operation.execute(context, req);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    private FileDeleteAction startLog(Context context, String path) {
        CloudFileService cfs = CloudFileService.from(context);
        CloudFile file = cfs.findFileByPath(path);
        // When no stored record exists, a file built from the path still gives the audit action
        // something to describe.
        if (file == null) {
            file = new DropboxCloudFile(new File(path));
        }

        String strPolicy = file.getPolicyFromParents(context);
        FolderPolicy policy = null;
        // With no policy text from the file's ancestors, the action starts with a null policy.
        if (!CommonUtil.isEmpty(strPolicy)) {
            policy = FolderPolicy.fromXML(strPolicy);
        }
        Identity identity = IdentityService.from(context).getPersonalIdentity();
        FileDeleteAction action = new FileDeleteAction(context);
        action.startAction(file, policy, identity, null);
        return action;
    }
}
