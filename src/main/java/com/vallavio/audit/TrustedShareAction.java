/*
 * Records a trusted-share audit action using OpenFileAction's single-row logic unchanged. Only the
 * recorded name differs.
 */
package com.vallavio.audit;

import android.content.Context;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;

public class TrustedShareAction extends OpenFileAction {
	private static final String TAG = "TrustedShareAction";
	private static final String NAME = "TrustedSharing";

	public TrustedShareAction(Context cntx) {
		super(cntx);
	}

	@Override
	public void startAction(CloudFile file, FolderPolicy policy, Identity identity, String fileComment) {
		super.startAction(file, policy, identity, fileComment);
	}

	/**
	 * OpenFileAction's constructor calls this override when it sets Name, so the action is
	 * recorded as TrustedSharing.
	 */
	@Override
	public String getName() {
		return NAME;
	}
}
