/*
 * Brings favorite files in line with the cloud: each favorite record is compared with its cloud
 * revision, then deleted, uploaded, downloaded or left alone. execute allows one pass at a time,
 * and checkFavoriteFiles walks the favorites cursor. processFile holds a class-wide lock per file,
 * so direct callers of that static method don't overlap a pass.
 */
package com.vallavio.operation.cloudprovider;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Messenger;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class CheckFavoriteFileOperation implements RequestService.Operation {
	public static final String TAG = "CheckFavoriteFileOperation";	
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
	
	/**
	 * Shared by all instances; compareAndSet in execute claims it, and the finally block releases
	 * it even when a pass throws.
	 */
	public static final AtomicBoolean isRunning = new AtomicBoolean(false);
	
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		
		// A call made while a pass is running returns at once without checking anything; execute
		// returns null in every case.
		if(isRunning.compareAndSet(false, true)) {
			try {						
				checkFavoriteFiles(context);				
			} finally {
				isRunning.set(false);				
			}
		}		
		
		return null;
	}
	
	public void checkFavoriteFiles(Context context) {
		CloudFileService cloudFileService = CloudFileService.from(context);
		Cursor favCursor = cloudFileService.getFavorites();
		if (favCursor != null) {
			if(favCursor.moveToFirst()) {				
				do {
					try {
						CloudFile file = new CloudFile(favCursor);
						processFile(context, file);
					} catch (Exception e) {
						L.e(TAG, e);
						// The first failing favorite ends the pass, and later favorites wait for
						// the next run; the cursor is still closed below.
						break;
					}
				} while (favCursor.moveToNext());							
			}						
			favCursor.close();
		}
	}
	
	public static void processFile(Context context, CloudFile file) throws IOException, CustomRequestException, DataException, ConnectionException, CloudStorageException {
		L.d("___OFFLINE_FILES___", "check favorite file :"+file.getPath() +" revision " + file.getLocalRevision());					
		final CloudProvider provider = DropboxCloudProvider.getInstance(context);
		final CloudFileService cloudFileService = CloudFileService.from(context);	
		
		synchronized (CheckFavoriteFileOperation.class) {
		
		// A null revision is handled as the file being gone from the cloud, so only the local
		// record is deleted.
		String revInCloud = provider.getFileRevision(file);			
		L.d("___OFFLINE_FILES___", "revInCloud");
		if (revInCloud == null) {
			L.d("___OFFLINE_FILES___", "no file "+file.getPath()+" found in the cloud");
			cloudFileService.delete(file);
		} 		
		else if("need upload".equals(file.getLocalRevision())) {
			L.d("___OFFLINE_FILES___", "CloudFile.NEED_UPLOAD.equals(file.getLocalRevision())");
			
			if(!TextUtils.isEmpty(file.offlineRevision) && !file.offlineRevision.equals(revInCloud)) {
				L.d("___OFFLINE_FILES___", "±±±±±±±±CONFLICT!!!!!!!!!!!!!!");			 
				String incremented = FileUtil.generateConflictedCopyFile(file.getFile()).getName();
				File conflictedFile = new File(file.getParentPath(), incremented);							

				// Every probe increments from the same base name, so for base N the checks are N,
				// then N with 1, then N with 2, and so on, until the provider reports no such
				// file.
				File check = conflictedFile;
				int increment = 1;
				while (provider.isFileExists(check.getPath())) {
					check = FileUtil.incrementFileName(conflictedFile, increment++);
				}
				conflictedFile = check;

				File oldPath = FileUtil.getFavoriteFile(context, file.getPath(), file.getCloudProvider());
				
				//Upload changes to conflicted copy
				Request uploadRequest = CloudProviderRequestFactory.uploadFile(oldPath.getPath(), conflictedFile.getPath(), (Messenger) null);
				// The local edits are uploaded under the new name before the cloud version is
				// downloaded over the main favorite file, so the edits are not overwritten.
				Bundle b = new UploadOperation().execute(context, uploadRequest);
				b.getParcelable("uploaded file");
				
				//Download the latest version to main file													
				Request downloadRequest = CloudProviderRequestFactory.downloadFile(file, null, FileDownloadMode.FAVORITE);											
				downloadRequest.put("DownloadFileOperation.PARAM_LOCAL_FOLDER", 
						FileUtil.getFavoriteFile(context, file.getPath(), file.getCloudProvider()).getParent());	
				new DownloadFileOperation().execute(context, downloadRequest);
		
				// Taking the cloud revision and clearing offlineRevision marks the conflict
				// resolved, so the next pass compares this file normally.
				file.setLocalRevision(revInCloud);
				file.offlineRevision = "";																		
				cloudFileService.save(file);																																																		
				
			} else {
				L.d("___OFFLINE_FILES___", "file.getHash().equals(revInCloud)");
				File fileUpload = FileUtil.getFavoriteFile(context, file.getPath(), file.getCloudProvider());															
				Request uploadRequest = CloudProviderRequestFactory.uploadFile(fileUpload.getPath(), file.getPath(), (Messenger) null);			
				
				Bundle b = new UploadOperation().execute(context, uploadRequest);
				CloudFile uploadedFile = b.getParcelable("uploaded file");
				
				// The record takes its policy and hash from the upload result, and the local
				// revision becomes that hash, which the next pass compares with the provider's
				// revision.
				file.getProperties().setPolicy(uploadedFile.getProperties().getPolicy());
				file.getProperties().parseFromPolicy();												
				file.setLocalRevision(uploadedFile.getHash());
				file.setHash(uploadedFile.getHash());
				cloudFileService.save(file);
			}									
		}		
		else if(!file.getLocalRevision().equals(revInCloud)) {	
			L.d("___OFFLINE_FILES___", "revision on cloud is "+revInCloud +" update file !");			
			
			Request downloadRequest = CloudProviderRequestFactory.downloadFile(file, null, FileDownloadMode.FAVORITE);											
			downloadRequest.put("DownloadFileOperation.PARAM_LOCAL_FOLDER", 
					FileUtil.getFavoriteFile(context, file.getPath(), file.getCloudProvider()).getParent());							

			new DownloadFileOperation().execute(context, downloadRequest);				
			
			file.setLocalRevision(revInCloud);										 
			cloudFileService.save(file);
			
			
		} else {
			L.d("___OFFLINE_FILES___", "revision in the cloud is the same");
		}	
		
		}
		
	}
}
