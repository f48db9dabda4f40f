/*
 * Records a file deletion by building the same single row as OpenFileAction. For a .zip file with
 * a policy, it then rewrites both names without the suffix.
 */
package com.vallavio.audit;

import android.content.Context;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.util.L;

import org.json.JSONException;

public class FileDeleteAction extends OpenFileAction {
    public static final String TAG = "FileDeleteAction";
    private static final String NAME = "FileDelete";


    public FileDeleteAction(Context cntx) {
        super(cntx);
    }

    @Override
    public void startAction(CloudFile file, FolderPolicy policy, Identity identity, String fileComment) {
        super.startAction(file, policy, identity, fileComment);
        AuditNode item = null;
        // This applies only when a policy is given and the name ends in .zip. For example,
        // a.doc.zip is stored as a.doc in SrcName and DstName of the first row.
        if (policy != null && file.getName().endsWith(".zip")) {
            try {
                item = (AuditNode) mItems.get(0);
            } catch (JSONException e) {
                L.e(TAG, e);
            }
            String filename = file.getName().substring(0, file.getName().length() - ".zip".length());
            item.put("SrcName", filename);
            item.put("DstName", filename);
        }
    }

    /**
     * OpenFileAction's constructor calls this override when it sets Name, so the action is
     * recorded as FileDelete.
     */
    @Override
    public String getName() {
        return NAME;
    }
}
