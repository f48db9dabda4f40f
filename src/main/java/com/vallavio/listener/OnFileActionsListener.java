/*
 * One callback per file action, each handed the CloudFile it applies to; implementers decide what
 * each action does.
 */
package com.vallavio.listener;

import com.vallavio.cloudprovider.CloudFile;

public interface OnFileActionsListener {
    void onUploadAction(CloudFile file);
    void onChangePolicyAction(CloudFile file);
    void onTrustedShareAction(CloudFile file);
    void onMailAction(CloudFile file);
    void onDeleteAction(CloudFile file);
    void onRenameAction(CloudFile file);
    void onFavorite(CloudFile file);
}
