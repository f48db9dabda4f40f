/*
 * Fetches the current provider revision of the file given in the request. It returns that revision
 * together with the same file object. refreshRevision is public and turns any provider failure
 * into NccRequestException with REFRESH_REVISION_EXCEPTION.
 */
package com.vallavio.operation.cloudprovider;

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
import com.vallavio.exception.NccRequestException;

public class GetRevisionOperation implements RequestService.Operation {
	public static final String TAG = "GetRevisionOperation";
	public static final String PARAM_FILE = TAG + "/param file";
	public static final String RESULT_REVISION = TAG + "/result revision";
	public static final String RESULT_FILE = TAG + "/result file";

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		CloudFile file = request.getParcelable(PARAM_FILE);
		// The revision is returned separately; the file placed in the bundle is the request's
		// object as this method received it.
		String rev = refreshRevision(context, file);
		Bundle bundle = new Bundle();
		bundle.putString(RESULT_REVISION, rev);
		bundle.putParcelable(RESULT_FILE, file);
		return bundle;

	}

	/**
	 * Any provider failure becomes NccRequestException with REFRESH_REVISION_EXCEPTION; the
	 * original exception is not passed on.
	 */
	public String refreshRevision(Context context, CloudFile file)
			throws ConnectionException, DataException, CustomRequestException {
		// The lookup always goes through the Dropbox provider instance for this context.
		CloudProvider provider = DropboxCloudProvider.getInstance(context);
		try {
			return provider.getFileRevision(file);

		} catch (CloudStorageException cloudStorageException) {
			throw new NccRequestException(NccRequestException.REFRESH_REVISION_EXCEPTION);
		}
	}
}
