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
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

/** Operation to prepare uploading files.
 *
 *  It finds a policy for a file/folder which will be uploaded
 *  and checks whether the target file already exists.
 */
public class PrepareUploadOperation implements RequestService.Operation {
    public static final String TAG = "PrepareUploadOperation";

    /** input parameter which specify destination folder */
    public final static String PARAM_FOLDER = "PrepareUploadOperation/param folder";

    /** input parameter which specify destination file name */
    public final static String PARAM_FILE = "PrepareUploadOperation/param file";

    /** output parameter which indicate whether file exists */
    public final static String RESULT_EXISTS = "exists";

    /** output parameter which holds the folder policy */
    public final static String RESULT_POLICY = "policy";
    
    /** output parameter which indicate file's comment */
    public final static String RESULT_COMMENT = "comment";

    /**
     * Finds the policy for the destination folder and checks whether the target file already
     * exists there; failures are only thrown as connection errors.
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        L.d("___ENCRYPT_I_ISSUE___", TAG + ".execute");

        CloudFile folder = request.getParcelable(PARAM_FOLDER);

        String folderFullPath = folder.getPath();

        // get cloud provider
        CloudProvider cloud = DropboxCloudProvider.getInstance(context);

        // get policy of the nearest passcoded parent folder
        String policy = getPolicyFromFolders(context, folder.getPath(), cloud);

        // retrieve file name
        CloudFile file = request.getParcelable(PARAM_FILE);

        file.getPolicyFromParents(context);

        // verify exists
        String fileNameDst = file.getFriendlyName();
        // Joins with exactly one separator, e.g. "/docs" + "a.txt" gives "/docs/a.txt" and "/" +
        // "a.txt" gives "/a.txt".
        String targetFilePath = addToPath(folderFullPath, fileNameDst);
        boolean exists = cloud.isFileExists(targetFilePath);
        // With a policy in force, the target may also exist with ".zip" appended, so that name is
        // checked too; without a policy only the plain name counts.
        if(!exists && !CommonUtil.isEmpty(policy)) {
            exists = cloud.isFileExists(targetFilePath + ".zip");
        }

        // build bundle object from given parameters
        Bundle bundle = new Bundle();
        bundle.putBoolean(RESULT_EXISTS, exists);
        // Null when no folder on the path has a policy.
        bundle.putString(RESULT_POLICY, policy);

        return bundle;
    }

    /**
     * Try to find policy for folder/file path. It searches on all parent folders.
     * It stops when policy is found or when folder is marked as sharable.
     * @throws ConnectionException
     */
    public static String getPolicyFromFolders(Context context, String path, CloudProvider cloud)
            throws ConnectionException {
        String policy = null;
        String[] splitPaths = FileUtil.getSplitPaths(path);
        // A null split result skips the search and returns null.
        if(splitPaths != null) {
            CloudFileService cfs = CloudFileService.from(context);
            // Walks from the deepest folder up to the root, so the nearest policy wins.
            for(int iFolder = splitPaths.length-1; iFolder >= 0; iFolder --) {
                try {
                    // A storage error for one folder counts as "no policy here"; policy keeps the
                    // empty value from the previous step.
                    policy = cloud.getNCryptedBoxFileContent(splitPaths[iFolder]);
                } catch (CloudStorageException e) {}
                if(!CommonUtil.isEmpty(policy)) {
                    return policy;
                }
                CloudFile file = cfs.findFileByPath(splitPaths[iFolder]);
                // A shared folder ends the search; the returned policy is then empty or null, so
                // policies above it are ignored.
                if(file != null && file.shared) {
                    return policy;
                }
            }
        }
        return policy;
    }

    private String addToPath(String path, String relativePath) {
        if(!path.endsWith("/")) {
            path += "/";
        }
        return path + relativePath;
    }

    /**
     * Prefixes of an absolute path, e.g. "/a/b" gives {"/a", "/a/b"}; "/" gives null, because
     * split drops trailing empty strings.
     */
    static String[] getSplitedPaths(String path) {
        String[] folders = path.split("/");
        String[] ret;
        if (folders.length == 0)
            ret = null;
        else  {
            StringBuilder currPath = new StringBuilder();
            ret = new String[folders.length -1 ];
            for(int i = 1; i < folders.length; i++) {
                String parent = folders[i];
                currPath.append("/").append(parent);
                ret[i-1] = currPath.toString();
            }
        }
        return ret;
    }

}
