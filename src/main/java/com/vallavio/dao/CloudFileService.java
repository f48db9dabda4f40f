/*
 * Reads and writes cloud file rows in the CloudStorage table through the ContentResolver, keyed by
 * lowercased path or by row ID, and checks folders against the FolderPolicy table. from creates
 * one shared instance on first use and returns it afterwards. save and insertNew fill in a missing
 * parent ID by looking up the parent's path, so a parent row must be stored before its children.
 * The favorite queries select rows whose LOCAL_REV is non-null and non-empty.
 */
package com.vallavio.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.dropbox.DropboxCloudFile;
import com.vallavio.provider.NccContent;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;

public class CloudFileService {
	public static final String TAG = "CloudFileService";
    Context mContext;
	ContentResolver mResolver;
	private static CloudFileService instance;
	
	private CloudFileService(Context context){
        this.mContext = context.getApplicationContext();
		this.mResolver = mContext.getContentResolver();
	}

	/**
	 * Synchronized so racing first calls build only one instance; the Context passed to any later
	 * call is ignored.
	 */
	public static synchronized CloudFileService from(Context context) {
		if (instance == null) {
			instance = new CloudFileService(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Both LOWERPATH and the argument are lowercased, so the match ignores case; the first row is
	 * returned as a DropboxCloudFile, or null when none matches.
	 */
	public CloudFile findFileByPath(String path){
		final String where = NccContent.CloudStorage.Columns.LOWERPATH.getName() + " = ?";
		final String[] args = {path.toLowerCase()};
		Cursor cursor = null;
		try{
			cursor = mResolver.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION,where, args,null);
			if(cursor!= null && cursor.moveToFirst()){
				return new DropboxCloudFile(cursor);
			}
		}
		finally {
			if(cursor!= null){
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The path is lowercased and one trailing slash removed, so '/Docs/' and '/docs' query alike;
	 * the folder counts as private when any FolderPolicy row matches.
	 */
	public boolean isFolderPrivate(CloudFile folder) {
		String path = folder.getPath().toLowerCase();
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		final String pathName = NccContent.FolderPolicy.Columns.PATH.getName();
		final String where =  pathName+"=? or "+pathName+"||'/%' like ?";
		final String [] args = {path,path};
		Cursor c = mResolver.query(NccContent.FolderPolicy.CONTENT_URI, NccContent.FolderPolicy.PROJECTION,where,args,null);
		try{
		if (c!=null){
			return c.moveToFirst();
		}
		return false;
		}	finally {
			if (c!=null){
				c.close();
			}
		}
	}

	/**
	 * Upsert keyed on lowercase path: it updates first, inserts only when no row matched, and then
	 * stores on file the new ID parsed from the insert URI. A file other than '/' with parent ID 0
	 * is skipped, with only a debug log, when its parent path has no row.
	 */
	public void save(CloudFile file){
		// The lock covers the lookup, update and insert, so two save calls for one path cannot
		// both see zero updates and insert twice.
		synchronized (this){
		if (!"/".equals(file.getPath()) && file.getParentId() == 0){
			CloudFile parent =findFileByPath(file.getParentPath());
			if (parent==null){
				L.d(TAG,"cant save '"+file.getPath()+"'  - parentID can't be 0 ");
				return;
			}
            file.setParentId(parent.getId());
		}
		
		final String where = NccContent.CloudStorage.Columns.LOWERPATH.getName() + "= ?";
		final String[] args = {file.getPath().toLowerCase()};
		synchronized (this){
		int updates = mResolver.update(NccContent.CloudStorage.CONTENT_URI, file.toContentValues(), where, args);
        if (updates==0){
            Uri uri =mResolver.insert( NccContent.CloudStorage.CONTENT_URI,file.toContentValues());
            L.d(TAG, "insert file in service save "+ file.getPath());
            file.setId(Long.valueOf(uri.getLastPathSegment()));
        }
		}
		}
	}

    /**
     * Writes the file's values to the row with its ID; if no row has that ID nothing changes.
     */
    public void updateByID(CloudFile file){
        final String where = NccContent.CloudStorage.Columns.ID.getName() + "= ?";
        final String[] args = {String.valueOf(file.getId())};
        final ContentValues values = file.toContentValues();
        mResolver.update(NccContent.CloudStorage.CONTENT_URI, values, where, args);
    }

    /**
     * Unlike save, it never checks for an existing row and does not copy the new ID back into
     * file; a missing parent is logged as an error and nothing is inserted.
     */
    public void insertNew(CloudFile file) {
        if (file.getParentId()==0){
            String parentPath = file.getParentPath();
            CloudFile parentFolder = findFileByPath(parentPath);
            if (parentFolder==null){
                L.e(TAG, "parent path " + parentPath + " not found");
                return;
            }
            file.setParentId(parentFolder.getId());
        }
        L.d(TAG, "insert file in service insertNew "+ file.getPath());
        mResolver.insert(NccContent.CloudStorage.CONTENT_URI, file.toContentValues());

    }



    public void removePrivacyByPath(String path){
		removePrivacyByPath(path,false);

	}
	
	/**
	 * Resets NCRYPTEDBOX, SECURITY_LEVEL and SENSETIVITY to 0 and POLICY to an empty string on the
	 * selected rows.
	 */
	public void removePrivacyByPath(final String path, final boolean recursive){
		final String lowerPath = NccContent.CloudStorage.Columns.LOWERPATH.getName();
		final String isDir = NccContent.CloudStorage.Columns.IS_DIRECTORY.getName();

		String where;
		String[] args ;
		// Recursive mode matches the folder and every directory below it, but only directory rows:
		// '/A' matches '/a' and '/a/b', since '/a/b/' is like '/a/%', yet not '/ab', since '/ab/'
		// is not.
		if (recursive){
			where = "( "+lowerPath+"||'/' like  ?||'/%' or " + lowerPath + "=? ) and "+ isDir + " =1 ";
			args = new String []{path.toLowerCase(),path.toLowerCase()};
		} else {
			where =  NccContent.CloudStorage.Columns.LOWERPATH.getName() + "= ?";
			// Non-recursive mode resets only the exact path, whether file or directory.
			args = new String[]{path.toLowerCase()};
		}
		ContentValues values = new ContentValues();
		values.put(NccContent.CloudStorage.Columns.NCRYPTEDBOX.getName(),0);
		values.put(NccContent.CloudStorage.Columns.POLICY.getName(), "");
		values.put(NccContent.CloudStorage.Columns.SECURITY_LEVEL.getName(),0);
		values.put(NccContent.CloudStorage.Columns.SENSETIVITY.getName(),0);
		mResolver.update(NccContent.CloudStorage.CONTENT_URI,values, where, args);
	}
	
	/**
	 * Loads non-directory favorites ordered by path. A filter keeps rows where '/'+filter occurs
	 * with no slash after it, so the file name starts with the filter: 'rep' keeps
	 * '/work/report.pdf' but drops '/rep/notes.txt'.
	 */
	public CursorLoader getFavoriteFiles(String filter){
		String followWhere =  NccContent.CloudStorage.Columns.LOCAL_REV.getName()+ " is not null and "+ NccContent.CloudStorage.Columns.LOCAL_REV.getName() + " <>''";

        String where = "("+followWhere+") and "+ NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + " =0" ;
        String[] sqlArgs = null;
        if (!TextUtils.isEmpty(filter)){
            where = where+" and "+NccContent.CloudStorage.Columns.LOWERPATH.getName()+
                    " like '%/'||?||'%' and "+ NccContent.CloudStorage.Columns.LOWERPATH.getName()+" not like '%/'||?||'%/%'  ";
            sqlArgs = new String[]{filter,filter};
        }

        String order= NccContent.CloudStorage.Columns.LOWERPATH.getName();
        return new CursorLoader(mContext,NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where, sqlArgs, order);
	}

    public CursorLoader getFavoriteFilesByExtension(String extension){
        String followWhere =  NccContent.CloudStorage.Columns.LOCAL_REV.getName()+ " is not null and "+ NccContent.CloudStorage.Columns.LOCAL_REV.getName() + " <>''";

        String where = "("+followWhere+") and "+ NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + " =0" ;
        String[] sqlArgs = null;
        String lowerpath = NccContent.CloudStorage.Columns.LOWERPATH.getName();
        // %% in the format string becomes % in SQL. With 'pdf' the path must end in '.pdf' or hold
        // '.pdf.' after a slash, and no '/pdf' may be followed by a slash, so '/pdf/a.pdf' is
        // dropped.
        if (!TextUtils.isEmpty(extension)){
            where = where+String.format(" and (%s like '%%/%%.'||?||'.%%' or %s like '%%/%%.'||? ) and %s not like '%%/'||?||'%%/%%'  ",
                    lowerpath,lowerpath,lowerpath);
            sqlArgs = new String[]{extension,extension,extension};
        }
        String order= NccContent.CloudStorage.Columns.LOWERPATH.getName();
        return new CursorLoader(mContext,NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where, sqlArgs, order);
    }

	/**
	 * Returns favorites of any type, directories included; the caller must close the cursor.
	 */
	public Cursor getFavorites(){
		String followWhere =  NccContent.CloudStorage.Columns.LOCAL_REV.getName()+ " is not null and "+ NccContent.CloudStorage.Columns.LOCAL_REV.getName() + " <>''";
        String order= NccContent.CloudStorage.Columns.LOWERPATH.getName();
        return mResolver.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, "("+followWhere+")", null, order);
	}

    /**
     * A positive ID selects deleteByID; otherwise the row is found by lowercase path.
     */
    public void delete(CloudFile file){
        if (file.getId()>0){
            deleteByID(file);
        }
        else {
            deleteByPath(file);
        }
    }

	public void deleteByID(CloudFile file) {
        final String where = NccContent.CloudStorage.Columns.ID.getName()+ " =?";
        final String[] args={String.valueOf(file.getId())};
        mResolver.delete(NccContent.CloudStorage.CONTENT_URI, where, args);
	}

	public void deleteByPath(CloudFile file){
		final String where = NccContent.CloudStorage.Columns.LOWERPATH.getName() + "= ?";
		final String[] args={file.getPath().toLowerCase()};
		mResolver.delete(NccContent.CloudStorage.CONTENT_URI, where,args);
	}

	/**
	 * Finds favorites whose POLICY contains '<rk>'+recoveryKeyId+'</rk>', deletes each one's local
	 * favorite file, then blanks LOCAL_REV on the same rows; an IOException is printed and the
	 * loop goes on.
	 */
	public void deleteFavByRecoveryID(String recoveryKeyId) {
        final String policy = NccContent.CloudStorage.Columns.POLICY.getName();
        final String local = NccContent.CloudStorage.Columns.LOCAL_REV.getName();
		String where = policy+" like '%<rk>'||?||'</rk>%' and ("+local+"<>'' and "+local+" is not null )";
        String [] args={recoveryKeyId};
		Cursor cursor =mResolver.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where, args, null);
		boolean needUpdate = false;
        if (cursor!= null){
            if (cursor.moveToFirst()){
                needUpdate = true ;
            do{
	            try{
                CloudFile cloudFile = new CloudFile(cursor);
                File file  = FileUtil.getFavoriteFile(mContext, cloudFile.getPath(), cloudFile.getCloudProvider());
                if (file.exists()){
                    file.delete();
                }
	            } catch (IOException e){
		            e.printStackTrace();
	            }
            }while (cursor.moveToNext());
            }
			cursor.close();
            // Set only when a row was found, so no update runs otherwise.
            if (needUpdate){
                ContentValues values = new ContentValues();
                values.put(NccContent.CloudStorage.Columns.LOCAL_REV.getName(),"");
                mResolver.update(NccContent.CloudStorage.CONTENT_URI,values, where, args);
            }
		}
	}

    /**
     * Deletes every row other than '/' whose PARENT_ID is 0, the same rule save enforces before
     * writing.
     */
    public void clearHomeless(){
        String where = NccContent.CloudStorage.Columns.LOWERPATH.getName()+
                "<>'/' and "+NccContent.CloudStorage.Columns.PARENT_ID.getName()+"=0";
        mResolver.delete(NccContent.CloudStorage.CONTENT_URI,where,null);
    }
}
