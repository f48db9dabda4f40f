/*
 * Records a set-policy audit action as one row. startAction adds the source half from the file's
 * folder, and addDestinationPath fills the destination half of the first row from a path string.
 * Either step sets mPolicyType to Shared when the policy has a non-empty folderID. The destination
 * always gets a new location with a fresh PolicyID rather than a looked-up one.
 */
package com.vallavio.audit;

import android.content.Context;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.util.CommonUtil;

import java.io.File;

import org.json.JSONException;

public class SetPolicyAction extends UserAction {
	public static final String TAG = "SetPolicyAction";
	public static final String SET_POLICY_NAME = "SetPolicy";

	@Override
	public String getName() {
		return SET_POLICY_NAME;
	}

	public SetPolicyAction(Context cntx) {
		super(cntx);
		mAction.put("Name", getName());
	}

	public void startAction(CloudFile file, FolderPolicy policy,
			Identity identity, String fileComment) {
		String path = file.getParentPath();
		AuditNode location = findLocationByPath(path);

		String srcPolicyID;
		// An existing location keeps its PolicyID. A new one gets a GUID, or the fixed constant
		// when there is no policy.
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

		AuditNode item = new AuditNode(null, "SrcItemID");
		String srcItemID = CommonUtil.generateGUID();
		item.put("SrcItemID", srcItemID);		
		item.put("SrcName", file.getName());
		item.put("SrcLocationID", location.getID());

		item.put("SrcPolicyID", srcPolicyID);

		item.put("FileSize", String.valueOf(file.getSize()));
		item.put("IsDirectory", file.isDirectory());

		// mPolicyType keeps its inherited value unless the policy has a folderID.
		if (policy != null && !CommonUtil.isEmpty(policy.folderID)) {
			mPolicyType = "Shared";
		}
		
		mItems.put(item);
	}

	// the destination is given as a path string, so a new location is created for its parent
	public void addDestinationPath(String dstPath, FolderPolicy policy,
			Identity identity, String fileComment) {
		String dstPolicyID;

		// There is no lookup here: each call makes a new location for the parent path that
		// CloudFile reports, stores this PolicyID on it, and adds it to mLocations.
		if (policy == null) {
			dstPolicyID = "{00000000-0000-0000-0000-000000000000}";
		} else {
			dstPolicyID = CommonUtil.generateGUID();
		}

		CloudFile cf = new CloudFile(dstPath);
		AuditNode dstLocation = createNewLocation(cf.getParentPath(), dstPolicyID);
		mLocations.put(dstLocation);

		addPolicy(policy, dstPolicyID, fileComment, identity.getIdentityId());
		addIdentity(identity);

		AuditNode item;
		// The destination goes into the first row, normally the one startAction added. A new row
		// is made only when none exists or reading it fails.
		if (mItems.length() > 0) {
			try {
				item = (AuditNode) mItems.get(0);
			} catch (JSONException e) {
				e.printStackTrace();
				item = new AuditNode(null, "DstItemID");
				mItems.put(item);
			}
		} else {
			item = new AuditNode(null, "DstItemID");
			mItems.put(item);
		}

		String dstItemID = CommonUtil.generateGUID();

		item.put("DstItemID", dstItemID);
		// DstName is the last element of the path string, as java.io.File returns it.
		String fn = new File(dstPath).getName();
		item.put("DstName", fn);
		item.put("DstLocationID", dstLocation.getID());
		item.put("DstPolicyID", dstPolicyID);
		if (policy != null && !CommonUtil.isEmpty(policy.folderID)) {
			mPolicyType = "Shared";
		}	}
}
