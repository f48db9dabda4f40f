/*
 * Finds the policy that governs a folder and caches it in DaoNCryptedBox under the folder's
 * lowercased path. It checks the folder first, then each ancestor, through
 * getNCryptedBoxFileContent. The walk stops at the first level with a policy, or after checking a
 * folder that CloudFileService records as shared. When no policy is found, the cache entry is
 * removed and the result bundle is empty. Otherwise it returns the parsed policy and a flag
 * telling whether it came from an ancestor.
 */
package com.vallavio.operation.vallavio;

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
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.model.FolderPolicy;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;

public class LoadNcryptedBoxOperation implements RequestService.Operation {
    public static final String TAG = "LoadNcryptedBoxOperation";

    public static final String PARAM_FOLDER = TAG + "/folder";

    public static final String RESULT_POLICY = TAG + "/policy";
    public static final String RESULT_FROM_PARENT = TAG + "/from parent";

    public LoadNcryptedBoxOperation() {
    }

    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        CloudFile cFolder = request.getParcelable(PARAM_FOLDER);
        CloudProvider cloudProvider = DropboxCloudProvider.getInstance(context);
        String strPolicy = null;
        // The same lowercased path drives both the ancestor walk and the cache key.
        String localPath = cFolder.getPath().toLowerCase();

        boolean fromParent = false;
        String[] paths = FileUtil.getSplitPaths(localPath);
        // A null split result skips the walk, so strPolicy stays null and the cache entry is
        // removed below.
        if (paths != null) {
            CloudFileService cloudFileService = CloudFileService.from(context);
            // walk from the deepest folder up until a policy or a shared folder is found
            for (int i = paths.length - 1; i >= 0; --i) {
                try {
                    strPolicy = cloudProvider.getNCryptedBoxFileContent(paths[i]);
                } catch (CloudStorageException e) {
                }
                if (!CommonUtil.isEmpty(strPolicy)) {
                    break;
                }
                // Set as soon as one level lacks a policy. Example: for /a and /a/b, /a/b has none
                // and /a has one, so fromParent is true; a policy on /a/b itself leaves it false.
                fromParent = true;

                CloudFile folderFromCloudStorage = cloudFileService.findFileByPath(paths[i]);
                // A shared folder ends the walk after its own level came up empty, so policies
                // above it are not inherited.
                if ((folderFromCloudStorage != null) && (folderFromCloudStorage.shared == true)) {
                    break;
                }
            }
        }

        DaoNCryptedBox ncryptedbox = DaoNCryptedBox.getInstance(context);

        Bundle resultBundle = new Bundle();
        if (CommonUtil.isEmpty(strPolicy)) {
            ncryptedbox.remove(localPath);
        } else {
            // The raw text is cached before parsing, so it is stored even when fromXML yields
            // null.
            ncryptedbox.savePolicy(strPolicy, localPath);

            FolderPolicy folderPolicy = FolderPolicy.fromXML(strPolicy);
            resultBundle.putParcelable(RESULT_POLICY, folderPolicy);
            // An ancestor is reported only when the XML parsed to a non-null policy.
            resultBundle.putBoolean(RESULT_FROM_PARENT, fromParent && (folderPolicy != null));
        }
        return resultBundle;
    }
}
