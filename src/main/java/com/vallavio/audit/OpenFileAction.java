/*
 * Records a file-open audit action as a single row whose source and destination share the file
 * name, location and PolicyID. startAction builds the row after finding the parent folder's
 * location and registering the policy and identity. endAction later marks the first row with the
 * outcome, so it must be called after startAction.
 */
package com.vallavio.audit;

import android.content.Context;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.util.CommonUtil;

import org.json.JSONException;

public class OpenFileAction extends UserAction {
	private static final String TAG = "OpenFileAction";
	private static final String FILE_OPEN = "FileOpen";

	public OpenFileAction(Context cntx) {
		super(cntx);
		mAction.put("Name", getName());
	}

	@Override
	public void startAction(CloudFile file, FolderPolicy policy,
			Identity identity, String fileComment) {
		String path = file.getParentPath();
		AuditNode location = findLocationByPath(path);

		String srcPolicyID;
		// The PolicyID stored here stays on the location, so later actions on the same folder
		// reuse it. With no policy, the fixed constant ID is used.
		if (CommonUtil.isEmpty(location.optString("PolicyID"))) {
			// this is a new location, create a PolicyID for it
			if (policy == null) {
				srcPolicyID = "{00000000-0000-0000-0000-000000000000}";
			} else {
				srcPolicyID = CommonUtil.generateGUID();
			}
			location.put("PolicyID", srcPolicyID);
		} else {
			// this is an existing location
			srcPolicyID = location.optString("PolicyID");
		}
		addPolicy(policy, srcPolicyID, fileComment, identity.getIdentityId());
		addIdentity(identity);

		AuditNode item = new AuditNode(null, "DstItemID");

		String dstItemID = CommonUtil.generateGUID();

		item.put("DstItemID", dstItemID);
		// when an existing local path is open, srcName and dstName are the same
		String fn;
		// The .zip suffix is dropped only when fileComment is non-empty, e.g. plan.docx.zip is
		// recorded as plan.docx.
		if (!CommonUtil.isEmpty(fileComment) && file.getPath().endsWith(".zip")) {
			fn = file.getName().substring(0, file.getName().length() - ".zip".length());
		} else {
			fn = file.getName();
		}
		item.put("SrcName", fn);
		item.put("SrcLocationID", location.getID());
		item.put("SrcPolicyID", srcPolicyID);

		item.put("DstName", fn);
		item.put("DstLocationID", location.getID());
		item.put("DstPolicyID", srcPolicyID);
		item.put("FileSize", String.valueOf(file.getSize()));
		// IsDirectory is always the string false. SrcItemID reuses the DstItemID GUID, so both
		// sides name one item.
		item.put("IsDirectory", "false");
		item.put("SrcItemID", dstItemID);

		mItems.put(item);
	}

	public void endAction(boolean succeeded) {
		try {
			AuditNode item = (AuditNode) mItems.get(0);
			// The outcome is stored as the string true or false.
			item.put("OperationSucceeded", String.valueOf(succeeded));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getName() {
		return FILE_OPEN;
	}
}
