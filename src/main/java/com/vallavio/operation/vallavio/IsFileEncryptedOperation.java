/*
 * Reads a file's comment and policy from the Dropbox-backed cloud provider and stores the merged
 * record locally. It returns the policy text, the file hash and whether the policy is non-empty.
 * execute first copies the request's file into mFile, then calls the provider and overlays the
 * parent id and local revision from mFile. It then saves the record through CloudFileService and
 * builds the result bundle from the fetched record. Any CloudStorageException is turned into an
 * NccRequestException. clearFileSecurity resets a stored file's security properties and writes the
 * row back through the content resolver.
 */
package com.vallavio.operation.vallavio;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.provider.NccContent;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

public class IsFileEncryptedOperation implements RequestService.Operation {
    public static final String TAG = "IsFileEncryptedOperation";

    public static final String PARAM_FILE = TAG + "/param file";

    public static final String RESULT_IS_ENCRYPT = TAG + "/is encrypt";
    public static final String RESULT_COMMENT = TAG + "/file comment";
    public static final String RESULT_REVISION = TAG + "/file revision";

    /**
     * Instance state filled by loadFromRequest; execute reads it only after that call, so the
     * order of those two steps matters.
     */
    private CloudFile mFile;

    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        CloudProvider cloudProvider = DropboxCloudProvider.getInstance(context);

        loadFromRequest(request);
        String filePath = mFile.getPath();
        CloudFile cloudFile;

        try {
            cloudFile = cloudProvider.getFileComment(filePath);
            // The fetched record takes the parent id from the request's file, so the saved row
            // keeps the caller's folder link rather than whatever the provider object holds.
            cloudFile.setParentId(mFile.getParentId());

            // The policy is parsed into the properties before the save, so the stored record
            // carries the parsed form as well as the raw policy.
            cloudFile.getProperties().parseFromPolicy();

            // The local revision also comes from the request's file, alongside the parent id.
            cloudFile.setLocalRevision(mFile.getLocalRevision());

            CloudFileService.from(context).save(cloudFile);

        } catch (CloudStorageException e) {
            L.e(TAG, e);
            // Every storage failure becomes request error GET_COMMENT_EXCEPTION. The cause is only logged.
            throw new NccRequestException(NccRequestException.GET_COMMENT_EXCEPTION);
        }
        return result(cloudFile);
    }

    private Bundle result(CloudFile cloudFile) {
        Bundle resultBundle = new Bundle();
        // The policy string doubles as the file comment. The encrypted flag is the negation of
        // CommonUtil.isEmpty on that same string, so RESULT_IS_ENCRYPT is true exactly when
        // RESULT_COMMENT is non-empty.
        String comment = cloudFile.getProperties().getPolicy();
        resultBundle.putString(RESULT_COMMENT, comment);
        // The revision reported is the fetched file's hash, not the local revision copied in
        // execute.
        resultBundle.putString(RESULT_REVISION, cloudFile.getHash());
        resultBundle.putBoolean(RESULT_IS_ENCRYPT, !CommonUtil.isEmpty(comment));
        return resultBundle;
    }

    private void loadFromRequest(Request request) {
        mFile = request.getParcelable(PARAM_FILE);
    }
    /**
     * Looks up the stored row by path and does nothing when none exists. Otherwise it sets
     * security level and sensitivity to NONE, clears the policy to an empty string, sets the
     * organization and box flags to false, and writes the whole object back.
     */
    private void clearFileSecurity(Context context, String path){
        CloudFile involvedFile = CloudFileService.from(context).findFileByPath(path);
        if (involvedFile != null) {
            involvedFile.getProperties().setSecurityLevel(Properties.SecurityLevel.NONE);
            involvedFile.getProperties().setSensetivity(Properties.Sensitivity.NONE);
            involvedFile.getProperties().setPolicy("");
            involvedFile.getProperties().setIsOrganization(false);
            involvedFile.setNCryptedBox(false);

            // The selection binds the path as an argument and matches every row whose PATH column
            // equals it.
            String where = NccContent.CloudStorage.Columns.PATH.getName() + "= ?";
            String[] selectionArgs = {path};
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.update(NccContent.CloudStorage.CONTENT_URI, involvedFile.toContentValues(), where, selectionArgs);
        }
    }
}
