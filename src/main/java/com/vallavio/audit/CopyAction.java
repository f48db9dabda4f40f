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

		AuditNode list = new AuditNode(null, "SrcItemID");

		String srcItemID = CommonUtil.generateGUID();

		list.put("SrcItemID", srcItemID);
		String fn;
		if (!CommonUtil.isEmpty(fileComment) && cf.getPath().endsWith(".zip")) {
			fn = cf.getName().substring(0, cf.getName().length() - ".zip".length());
		} else {
			fn = cf.getName();
		}
		list.put("SrcName", fn);
		list.put("SrcLocationID", location.getID());
		list.put("SrcPolicyID", srcPolicyID);
		list.put("FileSize", String.valueOf(cf.getSize()));
		list.put("IsDirectory", cf.isDirectory());

		mItems.put(list);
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

			AuditNode list;
			if (mItems.length() > 0) {
				try {
					list = (AuditNode) mItems.get(0);
				} catch (JSONException e) {
					e.printStackTrace();
					list = new AuditNode(null, "DstItemID");
					mItems.put(list);
				}
			} else {
				list = new AuditNode(null, "DstItemID");
				mItems.put(list);
			}

			String dstItemID = CommonUtil.generateGUID();

			list.put("DstItemID", dstItemID);
			String fn;
			if (!CommonUtil.isEmpty(fileComment) && cf.getPath().endsWith(".zip")) {
				fn = cf.getName().substring(0, cf.getName().length() - ".zip".length());
			} else {
				fn = cf.getName();
			}
			list.put("DstName", fn);
			list.put("DstLocationID", dstLocation.getID());
			list.put("DstPolicyID", dstPolicyID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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
