/*
 * ContentProvider over one SQLite database whose tables are fixed by the parallel TABLES and
 * DIR_TYPES arrays. A URI's match code is the index of its table in both arrays, and the drop URI
 * gets the code just past the end. Every operation works on whole tables, with no single-row URIs,
 * and passes selection and sort order straight to SQLite. Writes notify the URI they used, and
 * query registers its cursor on the same URI, which is how loaders see changes. Creating and
 * upgrading tables is left to each NccContent table class through DatabaseHelper.
 */
package com.vallavio.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Content provider for the tables NccContent defines, each on its CONTENT_URI. DROP_DATABASE_URI
 * empties every table. Changes are announced on the table's URI so loaders reload.
 */
public class NccProvider extends ContentProvider {
    /**
     * Taken from NccContent's base URI, so the matcher and the table URIs use the same authority.
     */
    private static final String AUTHORITY = NccContent.CONTENT_URI.getAuthority();
    private static final String DATABASE_NAME = "ncc.db";
    /**
     * The schema version NccContent's upgradeTable methods expect.
     */
    private static final int DATABASE_VERSION = 14;

    /**
     * Its last path segment, "drop", is what the matcher registers for DROP, so no table may take
     * that name.
     */
    public static final Uri DROP_DATABASE_URI = Uri.parse(NccContent.CONTENT_URI + "/drop");

    /**
     * Order matters: an entry's index is its match code and selects the MIME type at the same
     * index in DIR_TYPES, so both arrays must change together.
     */
    private static final String[] TABLES = {
            NccContent.CloudStorage.TABLE_NAME, NccContent.Identity.TABLE_NAME,
            NccContent.Contacts.TABLE_NAME, NccContent.Operation.TABLE_NAME,
            NccContent.OpContent.TABLE_NAME, NccContent.Policy.TABLE_NAME,
            NccContent.FolderPolicy.TABLE_NAME};
    private static final String[] DIR_TYPES = {
            NccContent.CloudStorage.TYPE_DIR_TYPE, NccContent.Identity.TYPE_DIR_TYPE,
            NccContent.Contacts.TYPE_DIR_TYPE, NccContent.Operation.TYPE_DIR_TYPE,
            NccContent.OpContent.TYPE_DIR_TYPE, NccContent.Policy.TYPE_DIR_TYPE,
            NccContent.FolderPolicy.TYPE_DIR_TYPE};

    /**
     * TABLES[i]'s URI matches as i, DROP_DATABASE_URI as DROP.
     */
    private static final int DROP = TABLES.length;
    /**
     * NO_MATCH is -1, which match below turns into IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            sUriMatcher.addURI(AUTHORITY, TABLES[i], i);
        }
        sUriMatcher.addURI(AUTHORITY, DROP_DATABASE_URI.getLastPathSegment(), DROP);
    }

    private DatabaseHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on an existing
            // database with the old and new numbers.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A new table needs a createTable call here, an upgradeTable call in onUpgrade and
            // entries in both TABLES and DIR_TYPES.
            NccContent.CloudStorage.createTable(db);
            NccContent.Identity.createTable(db);
            NccContent.Contacts.createTable(db);
            NccContent.Operation.createTable(db);
            NccContent.OpContent.createTable(db);
            NccContent.Policy.createTable(db);
            NccContent.FolderPolicy.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each table class gets the version range and decides itself what to change;
            // SQLiteOpenHelper runs this whole method inside one transaction.
            NccContent.CloudStorage.upgradeTable(db, oldVersion, newVersion);
            NccContent.Identity.upgradeTable(db, oldVersion, newVersion);
            NccContent.Contacts.upgradeTable(db, oldVersion, newVersion);
            NccContent.Operation.upgradeTable(db, oldVersion, newVersion);
            NccContent.OpContent.upgradeTable(db, oldVersion, newVersion);
            NccContent.Policy.upgradeTable(db, oldVersion, newVersion);
            NccContent.FolderPolicy.upgradeTable(db, oldVersion, newVersion);
        }
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database opens on the first getReadableDatabase or
        // getWritableDatabase call, which keeps provider startup cheap.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * The URI's match code; DROP_DATABASE_URI is accepted only where allowed.
     */
    private int match(Uri uri, boolean allowDrop) {
        int code = sUriMatcher.match(uri);
        // Only getType and delete pass allowDrop, so query, insert and update reject the drop URI;
        // for example, an insert on DROP_DATABASE_URI throws here instead of indexing TABLES[7],
        // one past the seven tables.
        if (code < 0 || (code == DROP && !allowDrop)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri, true);
        // The drop URI has no MIME type, so it reports null.
        return code == DROP ? null : DIR_TYPES[code];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int code = match(uri, false);
        Cursor cursor = mHelper.getReadableDatabase().query(TABLES[code], projection,
                selection, selectionArgs, null, null, sortOrder);
        // The cursor watches the URI it was queried with, so a notifyChange on that URI from any
        // later write makes loaders that hold it reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri, false);
        // insertOrThrow turns a failed insert into SQLException instead of returning -1, so the
        // returned URI carries a real row id; row 5 gives the table URI followed by /5.
        long id = mHelper.getWritableDatabase().insertOrThrow(TABLES[code], null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Plain inserts in one transaction, with a single change notification.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int code = match(uri, false);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                // A failed row throws out of the loop before setTransactionSuccessful, so
                // endTransaction rolls back every row and no notification is sent.
                db.insertOrThrow(TABLES[code], null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        // Reaching this line means every row was inserted, so the input count is the inserted
        // count.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri, false);
        int count = mHelper.getWritableDatabase().update(TABLES[code], values,
                selection, selectionArgs);
        // The notification is sent even when no row matched.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri, true);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        if (code == DROP) {
            for (String table : TABLES) {
                // A null selection deletes every row and returns how many, so count is the sum
                // over all tables; the tables themselves remain.
                count += db.delete(table, null, null);
                // The notification goes to each table separately, as CONTENT_URI with the table
                // name appended, not to the drop URI.
                notifyChange(Uri.withAppendedPath(NccContent.CONTENT_URI, table));
            }
        } else {
            count = db.delete(TABLES[code], selection, selectionArgs);
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Applies the whole batch in one transaction: it all happens or, on an error, none of it.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // super.applyBatch runs each operation through this provider's own insert, update and
            // delete on this thread, so their writes join this transaction. A failure skips
            // setTransactionSuccessful, and endTransaction then rolls everything back.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
