/*
 * Signs the device out of its account: it unlinks the Dropbox cloud provider and deletes the cloud
 * storage, identity, folder policy and policy rows through the content resolver. It then deletes
 * the database URI and wipes key storage, local storage, on-disk files and the native client. The
 * steps always run in this fixed order, and nothing here catches exceptions, so one that escapes a
 * step skips every step after it.
 */
package com.vallavio.util;

import android.content.Context;

import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.provider.NccContent;
import com.vallavio.provider.NccProvider;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;

public class AccountUtil {
    public static void unlink(Context context) {
        L.e("AccountUtil", "unlink");
        CloudProvider cloudProvider = DropboxCloudProvider.getInstance(context);
        cloudProvider.unlink();
        context.getContentResolver().delete(NccContent.CloudStorage.CONTENT_URI, null, null);
        context.getContentResolver().delete(NccContent.Identity.CONTENT_URI, null, null);
        context.getContentResolver().delete(NccContent.FolderPolicy.CONTENT_URI, null, null);
        context.getContentResolver().delete(NccContent.Policy.CONTENT_URI, null, null);
        context.getContentResolver().delete(NccProvider.DROP_DATABASE_URI, null, null);
        KeyStorage.getInstance().uninstall(context);
        LocalStorage.getInstance().unlink();
        FileUtil.unlink(context);
        NccClientAndroid.uninstall("");
    }
}
