/*
 * Refreshes folder policy data for the direct children of a requested path and copies it into
 * cloud storage rows, in three passes over the FolderPolicy table. First, rows with no content are
 * filled by downloading each folder's box file through the Dropbox provider and saving it with
 * DaoNCryptedBox. Second, rows that have content but a null or zero security level are passed to
 * savePolicy again with that content. Third, each child row's content, security level, sensitivity
 * and organization flag are copied onto the CloudStorage row whose lower-case path equals its
 * path. Each pass stops early, and the later passes are skipped, once the provider reports it is
 * no longer linked.
 */
package com.vallavio.operation.vallavio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.provider.NccContent;
import com.vallavio.util.L;

public class UpdateNCryptedBoxFilesOperation implements RequestService.Operation {
	/**
	 * Optional request key for the parent folder; when it is absent, null or "/", the top level is
	 * used.
	 */
	public static final String PARAM_PATH = "path";// String.class

	public static final String TAG = "UpdateNCryptedBoxFilesOperation";

	/**
	 * Set in execute before any helper runs, because updateNCryptedBoxContent needs it to reach
	 * the provider.
	 */
	Context mContext;

	private DaoNCryptedBox mNCryptedService;
	private String mPath;

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {

		loadParams(request);
		this.mContext = context;
		mNCryptedService = DaoNCryptedBox.getInstance(context);

		Cursor cursor = getFilesToUpdate(context.getContentResolver());
		CloudProvider sp = DropboxCloudProvider.getInstance(context);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The link check comes after each row, so the first row is processed even if the
				// provider is already unlinked.
				do {
					String folderPath = cursor
							.getString(NccContent.FolderPolicy.Columns.PATH
									.getIndex());
					updateNCryptedBoxContent(folderPath);
				} while (cursor.moveToNext() && sp.isLinked());
			}
			cursor.close();
		}

		// If the provider was unlinked during the first pass, parsing and copying are skipped; the
		// result is null in every case.
		if (!sp.isLinked()) {
			return null;
		}

		parsePolicies(context.getContentResolver(), sp);

		if (!sp.isLinked()) {
			return null;
		}
		cursor = getFiles(context.getContentResolver());

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ContentResolver cr = mContext.getContentResolver();
				do {
					ContentValues cv = new ContentValues();
					String content = cursor
							.getString(NccContent.FolderPolicy.Columns.CONTENT
									.getIndex());
					cv.put(NccContent.CloudStorage.Columns.POLICY.getName(),
							content);
					int security_level = cursor
							.getInt(NccContent.FolderPolicy.Columns.SECURITY_LEVEL
									.getIndex());
					cv.put(NccContent.CloudStorage.Columns.SECURITY_LEVEL
							.getName(), security_level);
					int sensitivity = cursor
							.getInt(NccContent.FolderPolicy.Columns.SENSITIVITY
									.getIndex());
					cv.put(NccContent.CloudStorage.Columns.SENSETIVITY
							.getName(), sensitivity);
					int is_organization = cursor
							.getInt(NccContent.FolderPolicy.Columns.IS_ORGANIZATION
									.getIndex());
					cv.put(NccContent.CloudStorage.Columns.IS_ORGANIZATION
							.getName(), is_organization);
					String path = cursor
							.getString(NccContent.FolderPolicy.Columns.PATH
									.getIndex());

					// The folder path is matched against the lower-case path column, so one update
					// can change any number of rows, including none.
					String selection = NccContent.CloudStorage.Columns.LOWERPATH
							.getName()
							+ "= ?  ";
					String[] selectionArgs = new String[] { path };
					cr.update(NccContent.CloudStorage.CONTENT_URI, cv,
							selection, selectionArgs);

				} while (cursor.moveToNext() && sp.isLinked());
			}
			cursor.close();
		}

		return null;
	}

	/**
	 * Selects rows whose content is non-empty but whose security level is null or 0, and passes
	 * each content string and its path to savePolicy.
	 */
	private void parsePolicies(ContentResolver cr, CloudProvider sp) {
		String where = String
				.format(" (%s is not null and %s<>'') and (%s is null or %s =0)",
						NccContent.FolderPolicy.Columns.CONTENT.getName()
						, NccContent.FolderPolicy.Columns.CONTENT.getName()
						, NccContent.FolderPolicy.Columns.SECURITY_LEVEL
								.getName()
						, NccContent.FolderPolicy.Columns.SECURITY_LEVEL
								.getName());
		Cursor fc = cr.query(NccContent.FolderPolicy.CONTENT_URI,
				NccContent.FolderPolicy.PROJECTION, where, // where
				null, null);
		if (fc != null) {
			if (fc.moveToFirst()) {
				do {
					String cont = fc.getString(NccContent.FolderPolicy.Columns.CONTENT.getIndex());
					mNCryptedService
							.savePolicy(
									cont,
									fc.getString(NccContent.FolderPolicy.Columns.PATH
											.getIndex()));
				} while (fc.moveToNext() && sp.isLinked());
			}
			fc.close();
		}
	}

	private void loadParams(Request request) {
		if (request != null && request.contains(PARAM_PATH)) {
			this.mPath = request.getString(PARAM_PATH);

		}
	}

	/**
	 * Selects rows with no content that are the start path itself or exactly one level below it,
	 * sorted by path. The start path is lower-cased, so mPath "/Docs" becomes "/docs", which
	 * matches "/docs" and "/docs/a" but not "/docs/a/b" because of the not-like '/%/%' clause. For
	 * null or "/" it is empty, so only top-level paths such as "/a" match.
	 */
	private Cursor getFilesToUpdate(ContentResolver cr) {
		String pathFrom = "";
		String contentColumn = NccContent.FolderPolicy.Columns.CONTENT.getName();
		String pathColumn = NccContent.FolderPolicy.Columns.PATH.getName();
		if (mPath != null && !"/".equals(mPath)) {
			pathFrom = mPath.toLowerCase();
		}

		String where = "(" + contentColumn + " is null or " + contentColumn + " ='') and ( "
				+ pathColumn + " not like ?||'/%/%' ) and (" + pathColumn
				+ " like ?||'/%' or " + pathColumn + " =? )";
		String[] selectionArgs = new String[] { pathFrom, pathFrom, pathFrom };
		String order = NccContent.FolderPolicy.Columns.PATH.getName();
		return cr.query(NccContent.FolderPolicy.CONTENT_URI,
				NccContent.FolderPolicy.PROJECTION, where, // where
				selectionArgs, order);
	}

	/**
	 * Uses the same one-level filter as getFilesToUpdate, but without the equality case or the
	 * empty-content condition, and with mPath in its given case.
	 */
	private Cursor getFiles(ContentResolver cr) {
		String pathColumn = NccContent.FolderPolicy.Columns.PATH.getName();
		String pathFrom = "";
		if (mPath != null && !"/".equals(mPath)) {
			pathFrom = mPath;
		}
		String where = pathColumn + " not like  ? ||'/%/%'  and " + pathColumn
				+ " like ?||'/%'";
		String[] selectionArgs = new String[] { pathFrom, pathFrom };
		String order = NccContent.FolderPolicy.Columns.PATH.getName();
		return cr.query(NccContent.FolderPolicy.CONTENT_URI,
				NccContent.FolderPolicy.PROJECTION, where, // where
				selectionArgs, order);
	}

	/**
	 * Download failures are only logged and leave filePolicy null; savePolicy is still called with
	 * that null unless the provider has become unlinked.
	 */
	private void updateNCryptedBoxContent(String path) {
		CloudProvider sp = DropboxCloudProvider.getInstance(this.mContext);
		String filePolicy = null;
		try {
			filePolicy = sp.getNCryptedBoxFileContent(path);
		} catch (CloudStorageException e) {
			L.e(TAG, e);
		} catch (ConnectionException e) {
			L.e(TAG, e);
		}
		if (sp.isLinked()) {
			mNCryptedService.savePolicy(filePolicy, path);

		}
	}
}
