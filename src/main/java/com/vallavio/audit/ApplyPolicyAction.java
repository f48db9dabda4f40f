/*
 * Records an apply-policy audit action. startAction finds the parent folder's location and its
 * PolicyID, registers the policy and identity, and adds one row if the file is a directory.
 * addItemFile then appends one row per file. startAction must run first, because addItemFile reads
 * mLocationID and mDstPolicyID, which only startAction sets. Every row uses the same location for
 * source and destination.
 */
package com.vallavio.audit;

import android.content.Context;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.util.CommonUtil;

public class ApplyPolicyAction extends UserAction {
	public static final String NAME = "ApplyPolicy";

	String mDstPolicyID;
	String mDstIdentityID;
	Identity mDstIdentity;
	String mLocationID;

	public ApplyPolicyAction(Context ctx) {
		super(ctx);
		mAction.put("Name", getName());
	}

	public void startAction(CloudFile file, FolderPolicy policy,
			Identity identity, String fileComment) {
		mDstIdentity = identity;
		String locPath = file.getParentPath();
		AuditNode location = findLocationByPath(locPath);
		mLocationID = location.getID();

		String dstPolicyID;
		// A PolicyID stored here stays on the location, so later calls for the same folder reuse
		// it. With no policy, the fixed constant ID is used instead of a fresh GUID.
		if (CommonUtil.isEmpty(location.optString("PolicyID"))) {
			// this is a new location, create a PolicyID for it
			if (policy == null) {
				dstPolicyID = "{00000000-0000-0000-0000-000000000000}";
			} else {
				dstPolicyID = CommonUtil.generateGUID();
			}
			location.put("PolicyID", dstPolicyID);
		} else {
			// this is an existing location
			dstPolicyID = location.optString("PolicyID");
		}
		addPolicy(policy, dstPolicyID, fileComment, identity.getIdentityId());
		AuditNode idNode = addIdentity(identity);
		mDstIdentityID = idNode.getID();
		// if we are dealing with a directory, add an initial row which
		// corresponds to the folder node, on the other hand
		// if it's a file, do nothing, the list will be updated in
		// addItemFile() method
		if (file.isDirectory()) {
			// One GUID fills both SrcItemID and DstItemID, so both sides of the folder row name
			// the same item.
			AuditNode row = new AuditNode(null, "DstItemID");
			String itemID = CommonUtil.generateGUID();

			row.put("DstItemID", itemID);
			row.put("SrcName", file.getName());
			row.put("SrcLocationID", location.getID());
			row.put("SrcPolicyID", dstPolicyID);
			row.put("DstName", file.getName());
			row.put("DstLocationID", location.getID());
			row.put("DstPolicyID", dstPolicyID);
			row.put("FileSize", file.getSize());
			row.put("IsDirectory", file.isDirectory());
			row.put("SrcItemID", itemID);

			mItems.put(row);
		}

		mDstPolicyID = dstPolicyID;
	}

	public void addItemFile(CloudFile file, FolderPolicy policy,
			Identity identity) {
		AuditNode p = getPolicy(policy, identity.getIdentityId());

		AuditNode item = new AuditNode(null, "SrcItemID");

		String srcItemID = CommonUtil.generateGUID();
		item.put("SrcItemID", srcItemID);
		String filename;
		// Only an isNCryptedBox file whose path ends in .zip loses the suffix, e.g. report.pdf.zip
		// is recorded as report.pdf.
		if (file.isNCryptedBox() && file.getPath().endsWith(".zip")) {
			filename = file
					.getName()
					.substring(0, file.getName().length() - ".zip".length());
		} else {
			filename = file.getName();
		}
		addIdentity(identity);
		item.put("SrcName", filename);
		item.put("SrcLocationID", mLocationID);
		// The source PolicyID comes from the node getPolicy returns for this file's policy and
		// identity. The destination keeps the one chosen in startAction.
		item.put("SrcPolicyID", p.getID());
		item.put("FileSize", file.getSize());
		item.put("IsDirectory", file.isDirectory());
		item.put("DstItemID", CommonUtil.generateGUID());
		item.put("DstName", filename);
		item.put("DstLocationID", mLocationID);
		item.put("DstPolicyID", mDstPolicyID);

		mItems.put(item);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
