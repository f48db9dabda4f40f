/*
 * Creates a folder on the Dropbox-backed provider, decides its protection policy, stores it in the
 * local content provider and returns it under RESULT_FOLDER. After mkdir succeeds, the folder gets
 * the parent's id. If a private folder was requested and the parent is not already private, a
 * nested MakeFolderPrivateOperation supplies a policy. A folder that is still not marked as
 * protected then inherits any policy found through the parent's ancestors. The row id returned by
 * the insert becomes the folder's id before it is returned.
 */
package com.vallavio.operation.cloudprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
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
import com.vallavio.operation.vallavio.MakeFolderPrivateOperation;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

public class CreateFolderOperation extends BaseOperation {

    public final static String TAG = "CreateFolderOperation";

    public final static String PARAM_PATH = "path",
                               PARAM_PARENT = "parent",
                               PARAM_PRIVATE = "is private";

    public final static String RESULT_FOLDER = "result folder";

    private String mPath;
    private CloudFile mParent;
    private boolean isPrivate;


    @Override
    public Bundle execute(Context context, final Request request) throws ConnectionException,
                DataException,
            CustomRequestException {
        // The fields must be loaded first; mParent is used later without a null check, so the
        // request must carry a parent.
        loadParamsFromRequest(request);
        CloudFile folder;

        CloudProvider cp = DropboxCloudProvider.getInstance(context);
        try {
            folder = cp.mkdir(mPath);
        } catch (CloudStorageException e) {
            L.e(TAG, e);
            // A provider error whose message is exactly "403" maps to
            // CREATE_FOLDER_ALREADY_EXISTS_EXCEPTION. Every other provider failure maps to
            // CREATE_FOLDER_EXCEPTION.
            if ("403".equals(e.getMessage())) {
                throw new NccRequestException(NccRequestException.CREATE_FOLDER_ALREADY_EXISTS_EXCEPTION);
            }
            throw new NccRequestException(NccRequestException.CREATE_FOLDER_EXCEPTION);
        }
        // A null folder from mkdir is treated like any other provider failure.
        if (folder == null) {
            throw new NccRequestException(NccRequestException.CREATE_FOLDER_EXCEPTION);
        }

        folder.setParentId(mParent.getId());

        if (isPrivate) {
            CloudFileService cfs = CloudFileService.from(context);
            // When the parent is already private, no separate private call is made. The
            // inheritance block below can then give the folder the policy found through mParent.
            boolean parentFolderPrivate = cfs.isFolderPrivate(mParent);
            if (!parentFolderPrivate) {
                Request requestSecure = CloudProviderRequestFactory.makeFolderPrivate(folder);
                MakeFolderPrivateOperation operation = new MakeFolderPrivateOperation();
                // The nested operation runs synchronously, and its bundle must be non-null because
                // the policy is read from it directly.
                Bundle b = operation.execute(context, requestSecure);
                String policy = b.getString("MakeFolderPrivateOperation/result policy");
                // Marking the folder as protected here makes the inheritance block below skip it,
                // so its own policy is not overwritten.
                folder.setNCryptedBox(true);
                folder.getProperties().setPolicy(policy);
                folder.getProperties().parseFromPolicy();
            }
        }

        // For example, a folder created without the private flag under a parent whose ancestors
        // carry a policy receives that policy and is flagged as protected.
        if (!folder.isNCryptedBox()) {
            String parentPolicy = mParent.getPolicyFromParents(context);
            if (!CommonUtil.isEmpty(parentPolicy)) {
                folder.getProperties().setPolicy(parentPolicy);
                folder.getProperties().parseFromPolicy();
                folder.setNCryptedBox(true);
            }
        }

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(NccContent.CloudStorage.CONTENT_URI, folder.toContentValues());
        // The id is parsed from the last segment of the returned URI; a non-numeric segment makes
        // Long.valueOf throw NumberFormatException.
        folder.setId(Long.valueOf(uri.getLastPathSegment()));

        Bundle result = new Bundle();
        result.putParcelable(RESULT_FOLDER, folder);
        return result;
    }


    private void loadParamsFromRequest(Request request){
        mPath = request.getString(PARAM_PATH);
        mParent = request.getParcelable(PARAM_PARENT);
        isPrivate = request.getBoolean(PARAM_PRIVATE);
    }

    /**
     * Sets an XML policy on the folder's properties, re-parses them and persists the folder
     * through CloudFileService.
     */
    private void updateSecurity(Context context, CloudFile folder, String xmlPolicy){
        folder.getProperties().setPolicy(xmlPolicy);
        folder.getProperties().parseFromPolicy();
        CloudFileService.from(context).save(folder);
    }
}
