/*
 * Refreshes one folder's listing from the cloud provider and reconciles the locally stored child
 * rows with it. execute saves the requested folder, then, inside a lock shared by every instance,
 * fetches the fresh listing, settles the folder's encrypted-box policy (its own, or one inherited
 * from a parent), and hands the folder to updateChildren. updateChildren matches stored children
 * to listed children by path and turns the differences into deletes, updates and inserts applied
 * in one batch. The folder's own row is updated last, and the result bundle carries the folder's
 * id.
 */
package com.vallavio.operation.cloudprovider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.dropbox.DropboxCloudFile;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.CloudProviderService;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListOperation implements RequestService.Operation {
	public static final String RESULT_CLOUD_FILE_ID = "com.vallavio.operation.cloudprovider.FileListOperation.RESULT_CLOUD_FILE_ID";
	public static final String PARAM_CLOUD_FILE = "com.vallavio.operation.cloudprovider.FileListOperation.PARAM_CLOUD_FILE";

	private static final String TAG = FileListOperation.class.getSimpleName();

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		CloudFile cloudFile = request.getParcelable(PARAM_CLOUD_FILE);
		ContentResolver resolver = context.getContentResolver();

		CloudFileService service = CloudFileService.from(context);
		service.save(cloudFile);
		// The encrypted-box flag is captured before the refresh so it can be compared with the
		// flag afterwards. A change means the children's stored encryption fields must be
		// overwritten.
		boolean oldNcrypted=cloudFile.isNCryptedBox();
		
		// An empty stored hash marks a hard refresh, which also forces children's encryption
		// fields to be rewritten.
		boolean isHardRefresh=CommonUtil.isEmpty(cloudFile.getHash());

		CloudProvider provider = DropboxCloudProvider
				.getInstance(context);

		// Locking on the class object serializes listing runs across all instances, so two
		// refreshes cannot interleave their read, diff and batch steps against the same rows.
		synchronized (FileListOperation.class) {
			L.d(TAG, "start " + TAG + ":" + this);
			try {
				cloudFile = provider.getFiles(cloudFile);
				// A folder with its own policy records it under its path. Otherwise the first
				// non-empty policy found through its parents turns it into an encrypted box in
				// memory.
				if (cloudFile.isNCryptedBox()) {
					DaoNCryptedBox dao = DaoNCryptedBox.getInstance(context);
					dao.savePolicy(cloudFile.getProperties().getPolicy(),
							cloudFile.getPath());
				} else {
					String policy = cloudFile.getPolicyFromParents(context);
					if (!CommonUtil.isEmpty(policy)) {
						cloudFile.setNCryptedBox(true);
						cloudFile.getProperties().setPolicy(policy);
					}
				}

				if (cloudFile.isNCryptedBox()) {
					// Policy parsing runs for an own policy and for an inherited one, but only
					// after the policy has been settled above.
					cloudFile.getProperties().parseFromPolicy();
				}
				// The flag is true when the encrypted status changed during this run or on a hard
				// refresh. Example: a plain folder that now inherits a policy has old false and
				// new true, so it yields true.
				updateChildren(context, resolver, cloudFile, cloudFile.isNCryptedBox()!=oldNcrypted||	isHardRefresh );
				// The folder row is updated only after its children's batch succeeded, matched by
				// its id.
				resolver.update(NccContent.CloudStorage.CONTENT_URI,
						cloudFile.toContentValues(),
						NccContent.CloudStorage.Columns.ID.getName() + " = " + cloudFile.getId(),
						null);

			} catch (CloudStorageException e) {
				// A provider failure is only logged. The folder row is not updated, and the bundle
				// below is still returned without any error reported. A DataException from the
				// batch is not caught here and leaves execute.
				L.e(TAG, e);
			} finally {
				L.d(TAG, "end " + TAG + ":" + this);
			}
		}

		Bundle bundle = new Bundle();
		// The id comes from the provider's returned folder on success, or from the request's
		// folder when the fetch failed.
		bundle.putLong(RESULT_CLOUD_FILE_ID, cloudFile.getId());
		return bundle;
	}

	/**
	 * Queues a favorite-files check by starting CloudProviderService with the request stored under
	 * DataDroid's request extra key.
	 */
	public void checkFavRevision(Context context) {
		Intent intent = new Intent(context, CloudProviderService.class);
		intent.putExtra("com.foxykeep.datadroid.extra.request",
				CloudProviderRequestFactory.checkFavoriteFiles());
		context.startService(intent);
	}

	private void updateChildren(Context context, ContentResolver resolver,
			CloudFile folder, boolean updateNCrypted) throws DataException {

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		List<CloudFile> existsChildren = getFolderChildren(resolver, folder);
		L.d(TAG, "exists for folder " + folder.getPath() + ":\n"
				+ existsChildren.toString());
		ContentProviderOperation operation;
		// Listed children are keyed by path. If two listed entries share a path, the later one
		// replaces the earlier.
		Map<String, CloudFile> newChildrens = new HashMap<String, CloudFile>();
		for (CloudFile newFile : folder.getChildren()) {
			newChildrens.put(newFile.getPath(), newFile);
		}
		// Each stored child with a listed match is removed from the map, so whatever remains
		// afterwards is new. A stored child with no listed match is deleted by id.
		for (CloudFile existFile : existsChildren) {
			operation = null;
			if (newChildrens.containsKey(existFile.getPath())) {
				CloudFile newFile = newChildrens.get(existFile.getPath());
				newChildrens.remove(existFile.getPath());
				// Only a file-to-file pair goes through the hash comparison. Any pair in which
				// either side is a directory always produces an update.
				if(!newFile.isDirectory() && !existFile.isDirectory()){
					operation = getCompareFilesOperation(context, folder, existFile, newFile);
				} else {
					operation = getCompareFoldersOperation(folder, updateNCrypted, existFile, newFile);
				}

			} else {
				operation = ContentProviderOperation
						.newDelete(NccContent.CloudStorage.CONTENT_URI)
						.withSelection(
								NccContent.CloudStorage.Columns.ID.getName() + "=" + existFile.getId(),
								null).build();
			}
			if (operation != null) {
				operationList.add(operation);
			}
		}
		if (newChildrens.values().size() > 0) {
			for (CloudFile file : newChildrens.values()) {
				// Inside an encrypted box, new zips and directories take the folder's properties
				// and flag.
				if ((file.getName().endsWith(".zip") || file.isDirectory())
						&& folder.isNCryptedBox()) {
					file.setProperties(folder.getProperties());
					file.setNCryptedBox(folder.isNCryptedBox());
				}
				if (!file.isDirectory()) {
					// New files are stored with an empty hash. Because file updates strip the hash
					// column, that empty hash persists and later compares unequal to any non-empty
					// listed hash.
					file.setHash("");
				}
				operation = ContentProviderOperation
						.newInsert(NccContent.CloudStorage.CONTENT_URI)
						.withValues(file.toContentValues()).build();
				operationList.add(operation);
			}
		}

		// All changes go to the provider authority in a single batch. A remote or operation
		// failure is rethrown as DataException.
		if (operationList.size() > 0) {
			try {
				resolver.applyBatch("com.vallavio.provider.NccProvider", operationList);
			} catch (RemoteException e) {
				throw new DataException(e);
			} catch (OperationApplicationException e) {
				throw new DataException(e);
			}
		}
	}
	
	/**
	 * Returns null, meaning no change, when the hashes are equal. When they differ and a local
	 * revision exists, the file goes through CheckFavoriteFileOperation.processFile instead, and
	 * any error is only logged. Otherwise the row is updated without touching its stored hash.
	 */
	private ContentProviderOperation getCompareFilesOperation(Context context, CloudFile folder,
			CloudFile existFile, CloudFile newFile) {
		ContentProviderOperation operation;
		operation = null;
		if (!existFile.getHash().equals(newFile.getHash())) {
			if (!TextUtils.isEmpty(existFile.getLocalRevision())) {
				try {
					CheckFavoriteFileOperation.processFile(context, existFile);
				} catch (IOException e) {
					L.e("___OFFLINE_FILES___",e);
				} catch (CustomRequestException e) {
					L.e("___OFFLINE_FILES___",e);
				} catch (DataException e) {
					L.e("___OFFLINE_FILES___",e);
				} catch (ConnectionException e) {
					L.e("___OFFLINE_FILES___",e);
				} catch (CloudStorageException e) {
					L.e("___OFFLINE_FILES___",e);
				}
			} else {
				// The encrypted flag is kept from the stored row, while the properties come from
				// the parent folder.
				newFile.setNCryptedBox(existFile.isNCryptedBox());
				newFile.setProperties(folder.getProperties());
				ContentValues values = newFile.toContentValues();
				values.remove(NccContent.CloudStorage.Columns.HASH.getName());
				L.d("___OFFLINE_FILES___", "::getCompareFilesOperation::\n\nexisting: "+existFile+"\nnewFile"+newFile);
				operation = ContentProviderOperation
						.newUpdate(NccContent.CloudStorage.CONTENT_URI)
						.withValues(values)
						.withSelection(
								NccContent.CloudStorage.Columns.ID.getName() + "=" + existFile.getId(),
								null).build();
			}
		}
		return operation;
	}

	private ContentProviderOperation getCompareFoldersOperation(CloudFile folder,
			boolean updateNCrypted, CloudFile existFile, CloudFile newFile) {
		// In an encrypted-box folder, zips and directories take the folder's properties. Outside
		// one, a routine refresh carries over the stored flag and properties, because the listed
		// entry would otherwise overwrite them.
		if (folder.isNCryptedBox()) {
			if (newFile.getName().endsWith(".zip") || newFile.isDirectory()) {
				newFile.setProperties(folder.getProperties());
			}
		} else if (!updateNCrypted) {
			newFile.setNCryptedBox(existFile.isNCryptedBox());
			newFile.setProperties(existFile.getProperties());
		}
		return ContentProviderOperation
				.newUpdate(NccContent.CloudStorage.CONTENT_URI)
				.withValues(newFile.toContentValues())
				.withSelection(
						NccContent.CloudStorage.Columns.ID.getName() + "=" + existFile.getId(),
						null).build();
	}

	private List<CloudFile> getFolderChildren(ContentResolver resolver,
			CloudFile folder) {
		// Reads every stored row whose parent id equals the folder's id, building each one as a
		// DropboxCloudFile. A null cursor yields an empty list.
		Cursor cursor = resolver
				.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION,
						NccContent.CloudStorage.Columns.PARENT_ID + "=" + folder.getId(),
						null, null);

		List<CloudFile> res = new ArrayList<CloudFile>();
		if (cursor != null) {
			if (cursor.moveToNext()) {
				do {
					res.add(new DropboxCloudFile(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return res;
	}
}
