/*
 * Keeps a local record of folders that carry an nCryptedBox policy and mirrors that state onto the
 * cloud storage rows through the content resolver. Folder paths are stored and matched in lower
 * case, so lookups by path ignore case. savePolicy writes one policy row and copies the parsed
 * security fields into the storage row at the same path. saveNCryptedBoxFiles reconciles the
 * policy table with a fresh file listing under a folder, inserting, resetting or deleting rows and
 * setting the storage flag to match. savePolicy and saveNCryptedBoxFiles are synchronized on the
 * single shared instance, so those two never interleave.
 */
package com.vallavio.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.operation.cloudprovider.UpdateFilesInfoOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.util.L;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DaoNCryptedBox {

    public static final String TAG = "DaoNCryptedBox";
    private static DaoNCryptedBox instance;
    private Context mContext;

    private DaoNCryptedBox(final Context context) {
        // Keeps the application context rather than the caller's, because the singleton lives as
        // long as the process and would otherwise hold a short-lived context in memory.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Creates the instance on the first call only; later calls ignore their context argument and
     * return the same object.
     */
    public static synchronized DaoNCryptedBox getInstance(final Context context) {
        if (instance == null) {
            instance = new DaoNCryptedBox(context);
        }
        return instance;
    }


    /**
     * Checks with isFolderPrivate whether a row exists, then updates or inserts so each path keeps
     * one row. The row holds the raw policy text plus the parsed fields, and the same fields are
     * then written to the storage row at that path. Because the check and the write sit in one
     * synchronized method, two concurrent savePolicy calls for a path cannot both insert.
     */
    public synchronized void savePolicy(final String policy, final String path) {
        final boolean exists = isFolderPrivate(path);
        final Properties props = new Properties();
        props.setPolicy(policy);
        // Fills security level, sensitivity and organization flag from the policy text; the
        // getters used below read this parsed result, so the call must come first.
        props.parseFromPolicy();

        final ContentValues values = new ContentValues();
        values.put(NccContent.FolderPolicy.Columns.PATH.getName(), path.toLowerCase());
        values.put(NccContent.FolderPolicy.Columns.CONTENT.getName(), policy);
        // Enums are stored as ordinals, so reordering their constants would change the meaning of
        // rows already written.
        values.put(NccContent.FolderPolicy.Columns.SECURITY_LEVEL.getName(), props.getSecurityLevel().ordinal());
        values.put(NccContent.FolderPolicy.Columns.SENSITIVITY.getName(), props.getSensetivity().ordinal());
        values.put(NccContent.FolderPolicy.Columns.IS_ORGANIZATION.getName(), props.isOrganization());

        final String where = NccContent.FolderPolicy.Columns.PATH.getName() + "=?";
        final String[] args = {path.toLowerCase()};
        if (exists) {
            mContext.getContentResolver().update(NccContent.FolderPolicy.CONTENT_URI,
                    values,
                    where,
                    args);
        } else {
            mContext.getContentResolver().insert(NccContent.FolderPolicy.CONTENT_URI,
                    values);
        }

        // Runs after both insert and update, so the storage row reflects the latest saved policy
        // either way.
        updateStorageContent(path, props);

    }

    /**
     * Sets the nCryptedBox flag to 1 on the storage row whose lower-case path equals path, and
     * copies the policy and its parsed fields into it. If no storage row has that path, the update
     * changes nothing.
     */
    private void updateStorageContent(final String path, final Properties properties) {

        final ContentValues values = new ContentValues();
        values.put(NccContent.CloudStorage.Columns.POLICY.getName(), properties.getPolicy());
        values.put(NccContent.CloudStorage.Columns.NCRYPTEDBOX.getName(), 1);
        values.put(NccContent.CloudStorage.Columns.IS_ORGANIZATION.getName(), properties.isOrganization() ? 1 : 0);
        values.put(NccContent.CloudStorage.Columns.SECURITY_LEVEL.getName(), properties.getSecurityLevel().ordinal());
        values.put(NccContent.CloudStorage.Columns.SENSETIVITY.getName(), properties.getSensetivity().ordinal());
        final String colPath = NccContent.CloudStorage.Columns.LOWERPATH.getName();
        final String where = colPath + "= ? ";
        final String[] args = {path.toLowerCase()};
        final ContentResolver resolver = mContext.getContentResolver();
        resolver.update(NccContent.CloudStorage.CONTENT_URI, values, where, args);
    }

    /**
     * Returns true when at least one policy row exists for path in lower case, and false when none
     * exists or the query gives a null cursor.
     */
    public boolean isFolderPrivate(final String path) {
        final Cursor cursor = getCursorByPath(path);
        boolean res = false;
        if (cursor != null) {
            res = cursor.moveToFirst(); // a row means the folder has a policy in the db
            cursor.close();
        }
        return res;
    }

    /**
     * Returns the stored path of the lowest-id matching row, or null if there is none. Since the
     * match is exact on the lower-cased path, the result differs from the argument only in case,
     * e.g. "/Docs" returns "/docs".
     */
    public String findNCryptedByPath(final String path) {
        final Cursor cursor = getCursorByPath(path);

        String resPath = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                resPath = cursor.getString(NccContent.FolderPolicy.Columns.PATH.getIndex());
            }
            cursor.close();
        }
        return resPath;
    }

    /**
     * Rows are sorted by id, so moveToFirst lands on the lowest id when duplicates exist. The
     * caller owns the returned cursor and must close it.
     */
    private Cursor getCursorByPath(final String path) {
        final String where = NccContent.FolderPolicy.Columns.PATH.getName() + "=?";
        final String[] args = {path.toLowerCase()};
        return mContext.getContentResolver().
                query(NccContent.FolderPolicy.CONTENT_URI,
                        NccContent.FolderPolicy.PROJECTION,
                        where,
                        args,
                        NccContent.FolderPolicy.Columns.ID.getName());
    }


    /**
     * Rows under paramPath whose folder still has a .nCryptedBox file get their revision checked.
     * Rows whose file is gone are deleted and their storage flag is cleared. Files with no row are
     * inserted. Entries whose name is not exactly ".nCryptedBox" play no part.
     */
    public synchronized void saveNCryptedBoxFiles(final List<CloudFile> nccFiles, final String paramPath) {
        L.d(UpdateFilesInfoOperation.TAG, "saveNCryptedBoxFiles " + paramPath + " start");
        final ContentResolver resolver = mContext.getContentResolver();

        final Map<String, CloudFile> newNccFileMap = new HashMap<String, CloudFile>();
        // init files map by path
        for (final CloudFile nccfile : nccFiles) {
            if (".nCryptedBox".equals(nccfile.getName())) {
                // "/Docs/.nCryptedBox" becomes "/Docs" and is keyed as "/docs". A root-level file
                // becomes "", the same value the query below uses for root. A second file with the
                // same key replaces the first.
                final String path = nccfile.getPath().replace("/.nCryptedBox", "");
                newNccFileMap.put(path.toLowerCase(), nccfile);
            }
        }

        final String columnPath = NccContent.FolderPolicy.Columns.PATH.getName();
        // Root maps to "", so the LIKE pattern becomes "/%" and matches every path. For "/docs",
        // the query matches "/docs" and "/docs/..." but not "/docsx". A "_" or "%" in the path is
        // escaped, so "/a_b" does not match "/axb/...".
        final String path = "/".equals(paramPath) ? "" : paramPath.toLowerCase();

        //search for all files in nCryptedBox table
        final String where = "( " + columnPath + "=? or " + columnPath + " like  ?||'/%' escape '\\' )";
        // The backslash is escaped first so that the backslashes added for % and _ are not doubled
        // again. The path is then matched literally in front of the appended '/%'.
        final String[] args = {path, path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")};
        final Cursor cursor = resolver.query(NccContent.FolderPolicy.CONTENT_URI,
                NccContent.FolderPolicy.PROJECTION,
                where,
                args,
                null);
        if (cursor != null) {
            // On a fresh cursor moveToNext moves to the first row, so an empty result skips the
            // loop.
            if (cursor.moveToNext()) {
                do {
                    final String nccFileDBPath = cursor.getString(NccContent.FolderPolicy.Columns.PATH.getIndex()).toLowerCase();
                    if (newNccFileMap.containsKey(nccFileDBPath)) { // if file existed in both old and new files map
                        checkRevision(newNccFileMap.get(nccFileDBPath), cursor);
                        // Removing each matched key leaves only folders without a row, which the
                        // loop below inserts.
                        newNccFileMap.remove(nccFileDBPath);
                    } else {
                        // The folder no longer has its .nCryptedBox file, so its storage flag is
                        // cleared and the row under the cursor is deleted by id.
                        updateNcryptedFlag(nccFileDBPath, 0);
                        removeFile(cursor);
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        // files left in newNccFileMap are new ones
        for (final CloudFile file : newNccFileMap.values()) {
            addFile(file);
        }
        L.d(UpdateFilesInfoOperation.TAG, "saveNCryptedBoxFiles " + paramPath + " finished");
    }

    /**
     * Inserts a row that sets only the folder path and the file hash as revision; savePolicy fills
     * the policy fields later. The storage flag for the folder is then set to 1.
     */
    private void addFile(final CloudFile file) {
        final ContentResolver resolver = mContext.getContentResolver();
        final ContentValues values = new ContentValues();

        final String path = file.getPath().replace("/.nCryptedBox", "");
        values.put(NccContent.FolderPolicy.Columns.PATH.getName(), path.toLowerCase());
        values.put(NccContent.FolderPolicy.Columns.REVISION.getName(), file.getHash());
        resolver.insert(NccContent.FolderPolicy.CONTENT_URI,
                values);
        updateNcryptedFlag(path, 1);
    }

    /**
     * Writes value into the nCryptedBox flag of storage rows whose lower-path column equals path
     * in lower case. Callers pass 1 when a policy row is added and 0 when one is dropped.
     */
    private void updateNcryptedFlag(final String path, final int value) {
        L.d(TAG, "update storage " + path + " value " + value);
        final ContentResolver resolver = mContext.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(NccContent.CloudStorage.Columns.NCRYPTEDBOX.getName(), value);

        final String cPath = NccContent.CloudStorage.Columns.LOWERPATH.getName();
        final String where = cPath + " = ? ";
        final String[] args = {path.toLowerCase()};
        resolver.update(NccContent.CloudStorage.CONTENT_URI,
                values,
                where,
                args);
    }

    /**
     * Deletes every policy row for path in lower case, then passes the path as given to
     * CloudFileService.removePrivacyByPath.
     */
    public void remove(final String path) {
        final String where = NccContent.FolderPolicy.Columns.PATH.getName() + "=?";
        final String[] args = {path.toLowerCase()};
        final ContentResolver resolver = mContext.getContentResolver();
        resolver.delete(NccContent.FolderPolicy.CONTENT_URI, where, args);
        CloudFileService.from(mContext).removePrivacyByPath(path);
    }

    /**
     * Deletes by the row's id rather than its path, so only the row under the cursor goes. The
     * path is read from the cursor before the delete.
     */
    private void removeFile(final Cursor cursor) {
        final ContentResolver resolver = mContext.getContentResolver();
        final String where = NccContent.FolderPolicy.Columns.ID.getName() + "=?";
        final int id = cursor.getInt(NccContent.FolderPolicy.Columns.ID.getIndex());
        final String[] args = {String.valueOf(id)};
        final String path = cursor.getString(NccContent.FolderPolicy.Columns.PATH.getIndex());
        resolver.delete(NccContent.FolderPolicy.CONTENT_URI, where, args);
        updateNcryptedFlag(path, 0);
    }

    /**
     * When the stored revision is null or differs from the file's hash, this stores the new hash
     * and resets the content, the organization flag and the security level. This keeps fields
     * parsed from an older file from standing. A matching revision leaves the row untouched.
     */
    private void checkRevision(CloudFile dbxCloudFile, final Cursor cursor) {
        final String dbRevision = cursor.getString(NccContent.FolderPolicy.Columns.REVISION.getIndex());
        if (dbRevision == null || !dbRevision.equals(dbxCloudFile.getHash())) { // db revision is wrong, so clean properties
            final ContentResolver resolver = mContext.getContentResolver();
            final ContentValues values = new ContentValues();

            values.put(NccContent.FolderPolicy.Columns.REVISION.getName(), dbxCloudFile.getHash());
            values.put(NccContent.FolderPolicy.Columns.CONTENT.getName(), "");
            values.put(NccContent.FolderPolicy.Columns.IS_ORGANIZATION.getName(), false);
            values.put(NccContent.FolderPolicy.Columns.SECURITY_LEVEL.getName(), 0);
            final String where = NccContent.FolderPolicy.Columns.ID.getName() + "=?";
            final int id = cursor.getInt(NccContent.FolderPolicy.Columns.ID.getIndex());
            final String[] args = {String.valueOf(id)};
            resolver.update(NccContent.FolderPolicy.CONTENT_URI,
                    values,
                    where,
                    args);

        }
    }

}
