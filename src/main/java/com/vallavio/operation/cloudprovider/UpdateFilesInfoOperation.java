/*
 * Refreshes the locally stored records of the ".nCryptedBox" policy files under one cloud path,
 * then runs the follow-up nCryptedBox update for that path. The provider search finds the policy
 * files, and the DAO saves them together with the path. UpdateNCryptedBoxFilesOperation then runs
 * in the same thread. Only after both steps succeed does the shared static lastLaunch receive the
 * finish time. The operation returns no result bundle.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.exception.NccRequestException;
import com.vallavio.operation.vallavio.UpdateNCryptedBoxFilesOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.L;

import java.util.List;

public class UpdateFilesInfoOperation implements RequestService.Operation {

    public static final String PARAM_PATH = "com.vallavio.operation.cloudprovider.UpdateFilesInfoOperation.PARAM_PATH";

    public static final String POLICY_FILE_NAME = ".nCryptedBox";

    public static final String TAG = UpdateFilesInfoOperation.class.getSimpleName();

    /**
     * Shared by every instance; it holds the finish time in milliseconds of the last successful
     * run and stays 0 until one completes.
     */
    public static long lastLaunch = 0;

    public static final long DELAY = 100;

    /**
     * The path taken from the request; it drives the search, the save and the follow-up request.
     */
    String mParamPath;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        L.d(TAG, "execute: " + request.getString(PARAM_PATH));

        mParamPath = request.getString(PARAM_PATH);

        CloudProvider cloudProvider = DropboxCloudProvider.getInstance(context);

        try {
            // Finds the files named POLICY_FILE_NAME under mParamPath through the provider.
            List<CloudFile> ncboxFiles = cloudProvider.find(mParamPath, POLICY_FILE_NAME);
            // The start time is taken after the search, so the logged duration covers only the DAO
            // save.
            long start = System.currentTimeMillis();

            DaoNCryptedBox.getInstance(context).saveNCryptedBoxFiles(ncboxFiles, mParamPath);

            Log.e(TAG, "DURATION : " + (System.currentTimeMillis() - start));
        } catch (CloudStorageException e) {
            L.e(TAG, e);
            // A storage failure becomes UPDATE_NCRYPTEDBOX_FILES_EXCEPTION; the follow-up update is
            // skipped and lastLaunch keeps its old value.
            throw new NccRequestException(NccRequestException.UPDATE_NCRYPTEDBOX_FILES_EXCEPTION);
        }

        UpdateNCryptedBoxFilesOperation updateNCrypted = new UpdateNCryptedBoxFilesOperation();
        Request ncRequest = CloudProviderRequestFactory.ncryptUpdate(mParamPath);
        // Runs synchronously; any exception it throws leaves this method before lastLaunch is set.
        updateNCrypted.execute(context, ncRequest);

        L.d(TAG, "execute: " + request.getString(PARAM_PATH) + " finished...");
        lastLaunch = System.currentTimeMillis();
        // The caller gets no data back; results are only written through the DAO.
        return null;
    }
}
