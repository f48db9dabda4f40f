/*
 * Makes a cloud folder private by uploading a policy file named .nCryptedBox and a readme HTML
 * page into it. The policy is then cached in DaoNCryptedBox under the folder path. The policy
 * comes from the request or, when absent, from FolderPolicy.create. Both files are first written
 * to local files from FileUtil.getAuditFile, then uploaded synchronously through UploadOperation.
 * The local copies are deleted afterwards and the policy XML is returned.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.model.FolderPolicy;
import com.vallavio.operation.cloudprovider.UploadOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;

public class MakeFolderPrivateOperation implements RequestService.Operation {
    public static final String TAG = "MakeFolderPrivateOperation";
    public static final String PARAM_FOLDER = TAG + "/param folder";
    public static final String PARAM_POLICY = TAG + "/param policy";

    public static final String README_HTML_FILE_CONTENT = "<html><head/><body><span style=\'font-size:72.0\'>\n" +
        "This folder has been protected by the vallaVio security service.\n" +
        "<p>If you wish to access files in this folder, please go to our website at <a href=\"http://www.secure-vendor.example\">http://www.secure-vendor.example</a> for details.\n" +
        "</span></body></html>";

    public static final String README_HTML_FILE_NAME = "- vallaVio Readme -.htm";

    public static final String RESULT_POLICY = TAG + "/result policy";

    public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException,
            CustomRequestException {
        CloudFile cFolder = request.getParcelable(PARAM_FOLDER);
        FolderPolicy sharedPolicy = request.getParcelable(PARAM_POLICY);

        if (sharedPolicy == null) {
            // Without a supplied policy a new default one is created, so a plain private folder
            // and a shared one differ only in this policy.
            sharedPolicy = FolderPolicy.create(context);
        }
        String strPolicy = sharedPolicy.toXml();
        File policyFile = FileUtil.getAuditFile(".nCryptedBox");
        Request uploadRequest;
        try {
            FileUtil.writeToFile(policyFile, strPolicy);
        } catch (IOException e) {
            L.e(TAG, e);
            // A failed policy write aborts before any upload, whereas a failed readme write below
            // is only logged and the upload still runs.
            throw new DataException();
        }
        String remotePolicyPath = cFolder.getPath();
        // The slash is added only when missing, so "/Docs" and "/Docs/" both give
        // "/Docs/.nCryptedBox".
        if (!remotePolicyPath.endsWith("/")) {
            remotePolicyPath += "/";
        }
        uploadRequest = CloudProviderRequestFactory.uploadFile(policyFile.getPath(),
                remotePolicyPath + ".nCryptedBox", (Messenger) null);
        new UploadOperation().execute(context, uploadRequest);

        File readmeFile = FileUtil.getAuditFile(README_HTML_FILE_NAME);
        try {
            FileUtil.writeToFile(readmeFile, README_HTML_FILE_CONTENT);
        } catch (IOException e) {
            L.e(TAG, e);
        }

        uploadRequest = CloudProviderRequestFactory.uploadFile(readmeFile.getPath(),
                remotePolicyPath + README_HTML_FILE_NAME, (Messenger) null);
        new UploadOperation().execute(context, uploadRequest);

        // Reached only when both uploads returned without an exception; deletion and the cache
        // save are skipped otherwise.
        policyFile.delete();
        readmeFile.delete();

        // The cache key is the folder path as given, without the slash added for the upload.
        saveToSQLite(context, cFolder.getPath(), strPolicy);


        Bundle resultBundle = new Bundle();
        resultBundle.putString(RESULT_POLICY, strPolicy);
        return resultBundle;
    }

    private void saveToSQLite(Context context, String policyPath, String strPolicy) {
        DaoNCryptedBox ncrypfiledb = DaoNCryptedBox.getInstance(context);
        ncrypfiledb.savePolicy(strPolicy, policyPath);
    }
}
