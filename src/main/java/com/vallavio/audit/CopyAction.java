/*
 * Records a copy audit action as one item row. startAction adds the source half, then
 * addDestinationItem writes the destination half into the first row. Each half finds its parent
 * folder's location, gives it a PolicyID if it lacks one, and registers the policy and identity.
 * If no row exists yet, addDestinationItem makes one that holds only destination fields.
 */
package com.vallavio.audit;

import android.content.Context;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.util.CommonUtil;

import org.json.JSONException;

public class CopyAction extends UserAction {
	public static final String TAG = "MoveAction";
	private static final String NAME = "Copy";

	public CopyAction(Context cntx) {
		super(cntx);
		mAction.put("Name", getName());
	}

	protected void addSourceItem(CloudFile cf, FolderPolicy policy,
			Identity identity, String fileComment) {
		String path = cf.getParentPath();
		AuditNode location = findLocationByPath(path);

		String srcPolicyID;
		// A PolicyID is set once per location and reused after that. With no policy, the fixed
		// constant ID is used instead of a GUID.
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
		String fn;
		// The .zip suffix is dropped only when fileComment is non-empty and the path ends in .zip,
		// e.g. notes.txt.zip becomes notes.txt.
		if (!CommonUtil.isEmpty(fileComment) && cf.getPath().endsWith(".zip")) {
			fn = cf.getName().substring(0, cf.getName().length() - ".zip".length());
		} else {
			fn = cf.getName();
		}
		item.put("SrcName", fn);
		item.put("SrcLocationID", location.getID());
		item.put("SrcPolicyID", srcPolicyID);
		item.put("FileSize", String.valueOf(cf.getSize()));
		item.put("IsDirectory", cf.isDirectory());

		mItems.put(item);
	}

	public void addDestinationItem(CloudFile cf, FolderPolicy policy,
			Identity identity, String fileComment) {
		try {
			String dstPath = cf.getParentPath();
			AuditNode dstLocation = findLocationByPath(dstPath);

			String dstPolicyID;
			if (CommonUtil.isEmpty(dstLocation.optString("PolicyID"))) {
				// this is a new location, create a PolicyID for it
				if (policy == null) {
					dstPolicyID = "{00000000-0000-0000-0000-000000000000}";
				} else {
					dstPolicyID = CommonUtil.generateGUID();
				}
				dstLocation.put("PolicyID", dstPolicyID);
			} else {
				// this is an existing location
				dstPolicyID = dstLocation.optString("PolicyID");
			}
			addPolicy(policy, dstPolicyID, fileComment, identity.getIdentityId());
			addIdentity(identity);

			AuditNode item;
			// The destination goes into the first row, which startAction created, so one row
			// carries both halves. A new row is made only when there is none or reading it fails.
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

			// The destination gets its own GUID, separate from the SrcItemID set by addSourceItem.
			String dstItemID = CommonUtil.generateGUID();

			item.put("DstItemID", dstItemID);
			String fn;
			if (!CommonUtil.isEmpty(fileComment) && cf.getPath().endsWith(".zip")) {
				fn = cf.getName().substring(0, cf.getName().length() - ".zip".length());
			} else {
				fn = cf.getName();
			}
			item.put("DstName", fn);
			item.put("DstLocationID", dstLocation.getID());
			item.put("DstPolicyID", dstPolicyID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the source half is written here. The destination half needs a later addDestinationItem
	 * call.
	 */
	@Override
	public void startAction(CloudFile currentFile, FolderPolicy policy,
			Identity identity, String fileComment) {
		addSourceItem(currentFile, policy, identity, fileComment);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
