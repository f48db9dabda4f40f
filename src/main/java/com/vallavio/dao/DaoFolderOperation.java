/*
 * Persists folder operations in two provider tables: an Operation row holding path, policy from
 * and to and identity ID, and OpContent rows for the files under it, linked through OPERATION_ID.
 * save removes earlier operations for the same path, inserts the new row, reads its ID back and
 * batch-inserts the content rows. Read methods rebuild CloudFolderOperation objects from cursors
 * and load content unless lazyContent is set, and deleting an operation also deletes its content
 * rows. The instance keeps no data, so each method works on the Context it is given.
 */
package com.vallavio.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.vallavio.model.CloudFolderOperation;
import com.vallavio.model.FileModel;
import com.vallavio.provider.NccContent;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.List;

public class DaoFolderOperation {
	private static final String TAG = "DaoFolderOperation";
	/**
	 * volatile so a thread that reads a non-null instance without the lock also sees a fully built
	 * object.
	 */
	private volatile static DaoFolderOperation instance = null;

	/**
	 * Double-checked: the lock is taken only while instance is null and the check is repeated
	 * inside it, so one instance is created.
	 */
	public static DaoFolderOperation getInstance(){
		DaoFolderOperation inst = instance;
		if(inst==null){
			synchronized (DaoFolderOperation.class){
				inst = instance;
				if(inst==null){
					inst = new DaoFolderOperation();
					instance = inst;
				}
			}
		}
		return inst;
	}

	/**
	 * A null operation throws NullPointerException. Synchronized so two save calls cannot
	 * interleave their delete and insert steps.
	 */
	public synchronized void save(Context context, CloudFolderOperation operation){
		if(operation == null){
			throw new NullPointerException("Operation must not be null !");
		}

		// Any earlier operation for this path goes first, content included, so a save replaces it
		// rather than adding a second row.
		deleteOperationsByPath(context, operation.folderPath);

		final ContentResolver resolver = context.getContentResolver();
		final ContentValues values = getContentValues(operation);
		final Uri newOp = resolver.insert(NccContent.Operation.CONTENT_URI, values);
		// The insert URI ends in the new row ID, which the content rows need as their
		// OPERATION_ID.
		operation.id = Integer.valueOf(newOp.getLastPathSegment());
		// values is reused: OPERATION_ID stays set across the loop while PATH, SIZE and DIR are
		// overwritten for each entry.
		values.clear();
		values.put(NccContent.OpContent.Columns.OPERATION_ID.getName(), operation.id);
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation> ();
		for(FileModel subFolder : operation.content){
			values.put(NccContent.OpContent.Columns.PATH.getName(), subFolder.path);
			values.put(NccContent.OpContent.Columns.SIZE.getName(), subFolder.size);
			values.put(NccContent.OpContent.Columns.DIR.getName(), subFolder.type);
			final ContentProviderOperation newInsert =
					ContentProviderOperation.newInsert(NccContent.OpContent.CONTENT_URI)
					.withValues(values).build();
			operationList.add(newInsert);
		}
		// Empty content skips the batch; a failed batch is only logged and the Operation row
		// inserted above remains.
		if(operationList.size() > 0) {
			try {
				resolver.applyBatch("com.vallavio.provider.NccProvider", operationList);
			} catch (RemoteException e) {
				L.e(TAG, e);
			} catch (OperationApplicationException e) {
				L.e(TAG, e);
			}
		}
	}

	/**
	 * No ID is put; save reads the assigned ID back from the insert URI.
	 */
	public ContentValues getContentValues(CloudFolderOperation operation){
		ContentValues values = new ContentValues();
		values.put(NccContent.Operation.Columns.PATH.getName(), operation.folderPath);
		values.put(NccContent.Operation.Columns.POLICY_TO.getName(), operation.policyTo);
		values.put(NccContent.Operation.Columns.POLICY_FROM.getName(), operation.policyFrom);
		values.put(NccContent.Operation.Columns.IDENTITY_ID.getName(), operation.identityID);
		return values;
	}


	/**
	 * Without lazyContent each operation costs one more query for its content; with it, content is
	 * not loaded.
	 */
	public List<CloudFolderOperation> getAll(Context context, boolean lazyContent){
		final Cursor opCursor = getCursorForAll(context);
		List<CloudFolderOperation> ops = new ArrayList<CloudFolderOperation>();
		CloudFolderOperation op;
		if(opCursor != null && opCursor.moveToFirst()){
			do {
				op = getOperationFromCursor(opCursor);
				if (!lazyContent)
					op.content = getContentFromCursor(getContentOperationCursor(context,op.id));
				ops.add(op);
			}while (opCursor.moveToNext());
		}
		if(opCursor != null) opCursor.close();
		return ops;
	}

	public List<CloudFolderOperation> getAllByPath(Context context, String path, boolean lazyContent){
		final Cursor opCursor = getCursorForPath(context, path);
		List<CloudFolderOperation> ops = new ArrayList<CloudFolderOperation>();
		CloudFolderOperation op;
		if(opCursor != null && opCursor.moveToFirst()){
			do {
				op = getOperationFromCursor(opCursor);
				if (!lazyContent)
					op.content = getContentFromCursor(getContentOperationCursor(context, op.id));
				ops.add(op);
			}while (opCursor.moveToNext());
		}
		if(opCursor != null) opCursor.close();
		return ops;
	}

	/**
	 * Returns the first operation stored for the path, always with content, or null when there is
	 * none.
	 */
	public CloudFolderOperation getOperationByPath(Context context, String path){
		final Cursor opCursor = getCursorForPath(context, path);
		CloudFolderOperation op = null;
		if(opCursor != null && opCursor.moveToFirst()){
				op = getOperationFromCursor(opCursor);
				op.content = getContentFromCursor(getContentOperationCursor(context,op.id));
		}
		if(opCursor != null) opCursor.close();
		return op;
	}

	public Cursor getCursorForAll(Context context){
		return context.getContentResolver().query(NccContent.Operation.CONTENT_URI,
				NccContent.Operation.PROJECTION, null, null, null);
	}

	public Cursor getCursorForPath(Context context, String path){
		final String where = NccContent.Operation.Columns.PATH.getName() + "=?";
		final String [] args = {path};
		return context.getContentResolver().query(NccContent.Operation.CONTENT_URI,
				NccContent.Operation.PROJECTION, where, args, null);
	}

	/**
	 * Reads by fixed column index, so the cursor must use Operation.PROJECTION, as getCursorForAll
	 * and getCursorForPath do.
	 */
	public CloudFolderOperation getOperationFromCursor(Cursor cursor){
		CloudFolderOperation op = new CloudFolderOperation();
		op.id = cursor.getInt(NccContent.Operation.Columns.ID.getIndex());
		op.folderPath = cursor.getString(NccContent.Operation.Columns.PATH.getIndex());
		op.policyFrom = cursor.getString(NccContent.Operation.Columns.POLICY_FROM.getIndex());
		op.policyTo = cursor.getString(NccContent.Operation.Columns.POLICY_TO.getIndex());
		op.identityID = cursor.getString(NccContent.Operation.Columns.IDENTITY_ID.getIndex());
		return op;
	}

	/**
	 * Closes the cursor it is given; a null or empty cursor yields an empty list.
	 */
	public ArrayList<FileModel> getContentFromCursor(Cursor cursor){
		ArrayList<FileModel> content = new ArrayList<FileModel>();
		if(cursor != null && cursor.moveToFirst()){
			do {
				FileModel file = new FileModel(cursor.getString(NccContent.OpContent.Columns.PATH.getIndex()),
						cursor.getLong(NccContent.OpContent.Columns.SIZE.getIndex()),
						cursor.getInt(NccContent.OpContent.Columns.DIR.getIndex()));
				content.add(file);
			}while (cursor.moveToNext());
		}
		if(cursor != null) cursor.close();
		return content;
	}

	public Cursor getContentOperationCursor(Context context, int opID){
		String where = NccContent.OpContent.Columns.OPERATION_ID.getName()+"=?";
		String[] args = {opID+""};
		return context.getContentResolver().query(NccContent.OpContent.CONTENT_URI, NccContent.OpContent.PROJECTION,
				where,args,null);
	}

	/**
	 * Removes one entry from an operation's content, leaving the operation row in place.
	 */
	public void deleteContentPath(Context context, int opID, String path){
		String where = NccContent.OpContent.Columns.OPERATION_ID.getName()+"=? and " +
				NccContent.OpContent.Columns.PATH.getName()+"=? ";
		String[] args = {opID+"",path};
		context.getContentResolver().delete(NccContent.OpContent.CONTENT_URI, where, args);
	}

	public void deleteContentByOperationID(Context context, int opID){
		String where = NccContent.OpContent.Columns.OPERATION_ID.getName()+"=? ";
		String[] args = {opID+""};
		context.getContentResolver().delete(NccContent.OpContent.CONTENT_URI, where, args);
	}

	/**
	 * Content rows are deleted before their operation row.
	 */
	public void deleteOperationByID(Context context, int opID){
		deleteContentByOperationID(context,opID);
		String where = NccContent.Operation.Columns.ID.getName()+"=?";
		String [] args = {opID+""};
		context.getContentResolver().delete(NccContent.Operation.CONTENT_URI, where, args);
	}

	/**
	 * Builds an SQL id list from the matches: IDs 3 and 7 give '(3,7,', the trailing comma is
	 * replaced by ')' to give '(3,7)', and both tables are cleared with 'in (3,7)'. With no match
	 * the builder stays '(' and nothing is deleted.
	 */
	public void deleteOperationsByPath(Context context, String path){
		Cursor cursor = getCursorForPath(context, path);
		StringBuilder builder = new StringBuilder("(");
		if (cursor != null){
			if(cursor.moveToFirst()){
				do{
						builder.append(cursor.getInt(NccContent.Operation.Columns.ID.getIndex())).append(",");
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		if(builder.length() != 1) {
			builder.deleteCharAt(builder.length() - 1);
			builder.append(")");
			String ids = builder.toString();
			String where = NccContent.Operation.Columns.ID.getName() + " in " + ids;
			context.getContentResolver().delete(NccContent.Operation.CONTENT_URI, where, null);
			where = NccContent.OpContent.Columns.OPERATION_ID.getName() + " in " + ids;
			context.getContentResolver().delete(NccContent.OpContent.CONTENT_URI, where, null);
		}
	}

	/**
	 * Changes only POLICY_TO of the operation with that ID.
	 */
	public void updatePolicyTo(Context context, int id, String policyTo){
		ContentValues values = new ContentValues();
		values.put(NccContent.Operation.Columns.POLICY_TO.getName(),policyTo);
		final String where = NccContent.Operation.Columns.ID.getName()+" = ?";
		final String [] args = {String.valueOf(id)};
		context.getContentResolver().update(NccContent.Operation.CONTENT_URI, values, where,args);
	}


}
