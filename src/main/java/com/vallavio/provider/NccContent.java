/*
 * Defines the SQLite schema and content URIs for seven tables served under one provider authority,
 * each as a nested final class of a base that cannot be instantiated. Every nested class pairs a
 * Columns enum with static helpers. The enum's declaration order fixes both PROJECTION and each
 * column's cursor index. createTable builds the table and its indexes, and upgradeTable drops and
 * recreates it below a per-table version threshold. getBulkInsertString and bindValuesInBulkInsert
 * together form one parameterised INSERT and fill it from ContentValues, so the two must list
 * columns in the same order.
 */
package com.vallavio.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.vallavio.provider.util.ColumnMetadata;

/**
 * Abstract, and its only constructor is private, so only the classes nested here can extend it.
 * Each of those is final with its own private constructor, so no code outside this file can create
 * an instance of any of them.
 */
public abstract class NccContent {
	/**
	 * Base content URI for the provider authority. Each table's CONTENT_URI appends a slash and
	 * its TABLE_NAME, so CloudStorage resolves to this base followed by /cloudStorage.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.vallavio.provider.NccProvider");
	
	private NccContent(){
		/* protect the no instanceable class */
	}
	
	
	/* #>>> --- CloudStorage --- >>># */
	public static final class CloudStorage extends NccContent {
		/**
		 * Tag taken from the simple class name, here CloudStorage, and used only by the upgrade
		 * log line.
		 */
		private static final String LOG_TAG = CloudStorage.class.getSimpleName();
		/**
		 * Used in every generated statement, as the CONTENT_URI path segment and as the prefix of
		 * each index name, for example cloudStorage_parent_id.
		 */
		public static final String TABLE_NAME = "cloudStorage";
		public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/" + TABLE_NAME);
		/**
		 * Follows the Android cursor MIME convention: the item type describes a single row and the
		 * dir type describes a set of rows from this table.
		 */
		public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/ncc-cloudstorage";
		public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/ncc-cloudstorage";

		private CloudStorage(){
			super();
		}
        
	    /**
	     * Each constant carries the SQL column name and its declared type. getIndex returns
	     * ordinal(), so the declaration order is also the column position in a cursor queried with
	     * PROJECTION. Inserting a constant in the middle shifts every later index, and any caller
	     * holding a numeric position would then read the wrong column.
	     */
	    public enum Columns implements ColumnMetadata {
	    	ID("_id", "integer"),
	    	PARENT_ID("parent_id", "integer"),
	    	PATH("path", "text"),
	    	LOWERPATH("lowerpath", "text"),
	    	IS_DIRECTORY("isDirectory", "integer"),
	    	NCRYPTEDBOX("ncryptedbox", "integer"),
	    	HASH("hash", "text"),
	    	IS_ORGANIZATION("isOrganization", "integer"),
	    	SECURITY_LEVEL("securityLevel", "integer"),
	    	SENSETIVITY("sensetivity", "integer"),
	    	POLICY("policy", "text"),
	    	SIZE("size", "integer"),
	    	SHARED("shared", "integer"),
	    	LOCAL_REV("local_rev", "text"),
	    	OFFLINE_FILE_REVISION("offline_file_revision", "test");
	    	
	        private final String mName;
	        private final String mType;

	        private Columns(final String name, final String type) {
	            mName = name;
	            mType = type;
	        }

	        /**
	         * Runs from 0 for ID to 14 for OFFLINE_FILE_REVISION. It is a valid cursor index only
	         * when the query used PROJECTION, or another projection in the same order.
	         */
	        @Override
	        public int getIndex() { return ordinal(); }
	        @Override
	        public String getName() { return mName; }
	        @Override
	        public String getType() { return mType; }
    	}
	    
	    /**
	     * Lists the names in exactly the Columns declaration order, which keeps Columns.getIndex()
	     * aligned with cursor positions. Removing or reordering an entry here without changing the
	     * enum breaks that match.
	     */
	    public static final String[] PROJECTION = {
	    		Columns.ID.getName(),
	    		Columns.PARENT_ID.getName(),
	    		Columns.PATH.getName(),
	    		Columns.LOWERPATH.getName(),
	    		Columns.IS_DIRECTORY.getName(),
	    		Columns.NCRYPTEDBOX.getName(),
	    		Columns.HASH.getName(),
	    		Columns.IS_ORGANIZATION.getName(),
	    		Columns.SECURITY_LEVEL.getName(),
	    		Columns.SENSETIVITY.getName(),
	    		Columns.POLICY.getName(),
	    		Columns.SIZE.getName(),
	    		Columns.SHARED.getName(),
	    		Columns.LOCAL_REV.getName(),
	    		Columns.OFFLINE_FILE_REVISION.getName()	    		
	    };
		
	    /**
	     * Issues one CREATE TABLE and then three CREATE INDEX statements. None of them uses IF NOT
	     * EXISTS, so calling this when the table or any index already exists makes execSQL throw.
	     * For that reason upgradeTable drops the table before calling it.
	     */
	    public static void createTable(SQLiteDatabase db){
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
			// Every column fragment ends in a comma and a space, so the table-level PRIMARY KEY
			// clause appended last closes the list without a dangling separator.
			sql.append(Columns.ID.getName()).append(" ").append(Columns.ID.getType()).append(", ");			
			sql.append(Columns.PARENT_ID.getName()).append(" ").append(Columns.PARENT_ID.getType()).append(", ");
			sql.append(Columns.PATH.getName()).append(" ").append(Columns.PATH.getType()).append(", ");
			sql.append(Columns.LOWERPATH.getName()).append(" ").append(Columns.LOWERPATH.getType()).append(", ");
			sql.append(Columns.IS_DIRECTORY.getName()).append(" ").append(Columns.IS_DIRECTORY.getType()).append(", ");
			sql.append(Columns.NCRYPTEDBOX.getName()).append(" ").append(Columns.NCRYPTEDBOX.getType()).append(", ");
			sql.append(Columns.HASH.getName()).append(" ").append(Columns.HASH.getType()).append(", ");
			sql.append(Columns.IS_ORGANIZATION.getName()).append(" ").append(Columns.IS_ORGANIZATION.getType()).append(", ");
			sql.append(Columns.SECURITY_LEVEL.getName()).append(" ").append(Columns.SECURITY_LEVEL.getType()).append(", ");
			sql.append(Columns.SENSETIVITY.getName()).append(" ").append(Columns.SENSETIVITY.getType()).append(", ");
			sql.append(Columns.POLICY.getName()).append(" ").append(Columns.POLICY.getType()).append(", ");
			sql.append(Columns.SIZE.getName()).append(" ").append(Columns.SIZE.getType()).append(", ");
			sql.append(Columns.SHARED.getName()).append(" ").append(Columns.SHARED.getType()).append(", ");
			sql.append(Columns.LOCAL_REV.getName()).append(" ").append(Columns.LOCAL_REV.getType()).append(", ");
			sql.append(Columns.OFFLINE_FILE_REVISION.getName()).append(" ").append(Columns.OFFLINE_FILE_REVISION.getType()).append(", ");			
			// _id is declared integer and named as the only primary key column, so SQLite uses it
			// as the rowid. A bulk insert that repeats an existing _id fails with a constraint
			// error instead of adding a row.
			sql.append("PRIMARY KEY (").append(Columns.ID.getName()).append("));");
			db.execSQL(sql.toString());
			
			// A single builder is reused for all three indexes, and setLength(0) clears it before
			// the second and third. The first pass yields CREATE INDEX cloudStorage_parent_id on
			// cloudStorage(parent_id);.
			final StringBuilder index = new StringBuilder();
			index.append("CREATE INDEX ").append(TABLE_NAME).append("_").append(Columns.PARENT_ID.getName());
			index.append(" on ").append(TABLE_NAME).append("(").append(Columns.PARENT_ID.getName()).append(");");
			db.execSQL(index.toString());
			
			index.setLength(0);
			index.append("CREATE INDEX ").append(TABLE_NAME).append("_").append(Columns.PATH.getName());
			index.append(" on ").append(TABLE_NAME).append("(").append(Columns.PATH.getName()).append(");");
			db.execSQL(index.toString());
			
			index.setLength(0);
			index.append("CREATE INDEX ").append(TABLE_NAME).append("_").append(Columns.LOWERPATH.getName());
			index.append(" on ").append(TABLE_NAME).append("(").append(Columns.LOWERPATH.getName()).append(");");
			db.execSQL(index.toString());
		}
	    
	    /**
	     * version is the larger of the two arguments, so it differs from newVersion only on a
	     * downgrade. Traced: 13 to 15 drops and recreates the table; 14 to 15 gives version 15 and
	     * leaves the rows alone; 15 to 14 gives version 15, which is not 14, and throws. Because
	     * the threshold test comes first, a downgrade such as 12 to 11 also drops and recreates
	     * rather than throwing.
	     */
	    public static void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion){
	    	int version = (oldVersion < newVersion) ? newVersion : oldVersion; 

	    	if (oldVersion < 14){
	    		Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
	    		
	    		// Dropping the table deletes every row along with the table's indexes. createTable
	    		// can then reissue all four CREATE statements without a name clash.
	    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
	    	} 
	    	else if (version != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version " + newVersion);
            }
	    }
	    
	    /**
	     * Names all 15 columns in Columns order, followed by 15 placeholders.
	     * bindValuesInBulkInsert fills placeholder 1 with _id through placeholder 15 with
	     * offline_file_revision. A column added here needs a placeholder and a bind at the same
	     * position, or values land in the wrong columns.
	     */
	    static String getBulkInsertString(){
			StringBuilder result = new StringBuilder();
			
			result.append("INSERT INTO ").append(TABLE_NAME).append(" ( ");
			result.append(Columns.ID.getName()).append(", ");
			result.append(Columns.PARENT_ID.getName()).append(", ");
			result.append(Columns.PATH.getName()).append(", ");
			result.append(Columns.LOWERPATH.getName()).append(", ");
			result.append(Columns.IS_DIRECTORY.getName()).append(", ");
			result.append(Columns.NCRYPTEDBOX.getName()).append(", ");
			result.append(Columns.HASH.getName()).append(", ");
			result.append(Columns.IS_ORGANIZATION.getName()).append(", ");
			result.append(Columns.SECURITY_LEVEL.getName()).append(", ");
			result.append(Columns.SENSETIVITY.getName()).append(", ");
			result.append(Columns.POLICY.getName()).append(", ");
			result.append(Columns.SIZE.getName()).append(", ");
			result.append(Columns.SHARED.getName()).append(", ");
			result.append(Columns.LOCAL_REV.getName()).append(", ");
			result.append(Columns.OFFLINE_FILE_REVISION.getName());		
			result.append(" ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");		
			
			return result.toString();
		}
		
		/**
		 * Binds one row into a statement compiled from getBulkInsertString, leaving execution to
		 * the caller. Text columns turn a missing or null value into an empty string. Integer
		 * columns come from getAsLong and are unboxed, so a missing or non-numeric value gives
		 * null and a NullPointerException partway through binding.
		 */
		static void bindValuesInBulkInsert(final SQLiteStatement stmt, final ContentValues values){
			// SQLite parameters are 1-based, and index++ advances after each bind, so the order of
			// the bind lines is the placeholder order.
			int index = 1;			
			stmt.bindLong(index++, values.getAsLong(Columns.ID.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.PARENT_ID.getName()));
			// A null path is stored as an empty string, so later reads cannot distinguish an
			// absent path from an empty one; the same holds for lowerpath, hash, policy and
			// local_rev.
			stmt.bindString(index++, values.getAsString(Columns.PATH.getName()) == null ? "" : values.getAsString(Columns.PATH.getName()));
			stmt.bindString(index++, values.getAsString(Columns.LOWERPATH.getName()) == null ? "" : values.getAsString(Columns.LOWERPATH.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.IS_DIRECTORY.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.NCRYPTEDBOX.getName()));
			stmt.bindString(index++, values.getAsString(Columns.HASH.getName()) == null ? "" : values.getAsString(Columns.HASH.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.IS_ORGANIZATION.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.SECURITY_LEVEL.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.SENSETIVITY.getName()));
			stmt.bindString(index++, values.getAsString(Columns.POLICY.getName()) == null ? "" : values.getAsString(Columns.POLICY.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.SIZE.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.SHARED.getName()));
			stmt.bindString(index++, values.getAsString(Columns.LOCAL_REV.getName()) == null ? "" : values.getAsString(Columns.LOCAL_REV.getName()));
			// Bound with bindLong like the other integer columns, so the values must hold this key
			// with a numeric value.
			stmt.bindLong(index++, values.getAsLong(Columns.OFFLINE_FILE_REVISION.getName()));
		}
	}
	/* #<<< --- CloudStorage --- <<<# */
	
	/* #>>> --- Identity --- >>># */
	public static final class Identity extends NccContent {
		private static final String LOG_TAG = Identity.class.getSimpleName();
		/**
		 * Used in the generated SQL, in CONTENT_URI and as the index name prefix, giving
		 * identity_identityId.
		 */
		public static final String TABLE_NAME = "identity";
		public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/ncc-identity";
		public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/ncc-identity";

		private Identity(){
			super();
		}
        
	    /**
	     * Nine columns. ENABLE is last, at position 8, and it is the only column that createTable
	     * gives a SQL default.
	     */
	    public enum Columns implements ColumnMetadata {
	    	ID("_id", "integer"),
	    	IDENTITY_ID("identityId", "text"),
	    	FRIENDLY_NAME("friendlyName", "text"),
	    	ACCOUNT_NAME("accountName", "text"),
	    	ORGANIZATION_IDENTITY_ID("organizationIdentityId", "text"),
	    	RECOVERY_KEY_LABEL("recoveryKeyLabel", "text"),
                NAME("name", "text"),
                RECOVERY_KEY_ID("recoveryKeyId", "text"),
                ENABLE("enable", "integer");
	    	
	        private final String mName;
	        private final String mType;

	        private Columns(final String name, final String type) {
	            mName = name;
	            mType = type;
	        }

	        @Override
	        public int getIndex() { return ordinal(); }
	        @Override
	        public String getName() { return mName; }
	        @Override
	        public String getType() { return mType; }
    	}
	    
	    /**
	     * Same order as the Columns declaration, so cursor positions from this projection equal
	     * Columns.getIndex() for all nine entries.
	     */
	    public static final String[] PROJECTION = {
	    		Columns.ID.getName(),
	    		Columns.IDENTITY_ID.getName(),
	    		Columns.FRIENDLY_NAME.getName(),
	    		Columns.ACCOUNT_NAME.getName(),
	    		Columns.ORGANIZATION_IDENTITY_ID.getName(),
	    		Columns.RECOVERY_KEY_LABEL.getName(),
	    		Columns.NAME.getName(),	    		
	    		Columns.RECOVERY_KEY_ID.getName(),
	    		Columns.ENABLE.getName()
	    };
		
	    /**
	     * Creates the table and one index, identity_identityId, on the identityId column. Like the
	     * other createTable methods, it throws if either already exists.
	     */
	    public static void createTable(SQLiteDatabase db){
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
			sql.append(Columns.ID.getName()).append(" ").append(Columns.ID.getType()).append(", ");			
			sql.append(Columns.IDENTITY_ID.getName()).append(" ").append(Columns.IDENTITY_ID.getType()).append(", ");
			sql.append(Columns.FRIENDLY_NAME.getName()).append(" ").append(Columns.FRIENDLY_NAME.getType()).append(", ");
			sql.append(Columns.ACCOUNT_NAME.getName()).append(" ").append(Columns.ACCOUNT_NAME.getType()).append(", ");
			sql.append(Columns.ORGANIZATION_IDENTITY_ID.getName()).append(" ").append(Columns.ORGANIZATION_IDENTITY_ID.getType()).append(", ");
			sql.append(Columns.RECOVERY_KEY_LABEL.getName()).append(" ").append(Columns.RECOVERY_KEY_LABEL.getType()).append(", ");
			sql.append(Columns.NAME.getName()).append(" ").append(Columns.NAME.getType()).append(", ");
			sql.append(Columns.RECOVERY_KEY_ID.getName()).append(" ").append(Columns.RECOVERY_KEY_ID.getType()).append(", ");
                        // DEFAULT 1 applies to every insert that leaves out enable, and the bulk
                        // insert built below does leave it out.
                        sql.append(Columns.ENABLE.getName()).append(" ").append(Columns.ENABLE.getType()).append(" DEFAULT 1, ");
			sql.append("PRIMARY KEY (").append(Columns.ID.getName()).append("));");
			
			db.execSQL(sql.toString());
			
			final StringBuilder index = new StringBuilder();
			index.append("CREATE INDEX ").append(TABLE_NAME).append("_").append(Columns.IDENTITY_ID.getName());
			index.append(" on ").append(TABLE_NAME).append("(").append(Columns.IDENTITY_ID.getName()).append(");");
			db.execSQL(index.toString());
	
		}
	    
	    /**
	     * As in the other tables, from version 14 on only a downgrade throws. For example, 14 to 15
	     * leaves the table and its rows untouched, while 16 to 15 throws.
	     */
	    public static void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion){

	    	// Below 14, the table and all its rows are dropped and rebuilt, even when the call is
	    	// a downgrade, because this test runs first. For example, 13 to 13 still rebuilds the
	    	// table.
	    	if (oldVersion < 14){
	    		Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
	    		
	    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
	    	} 
	    	else if (oldVersion > newVersion) {
                throw new IllegalStateException("Error upgrading the database to version " + newVersion);
            }
	    }
	    
	    /**
	     * Lists eight of the nine columns and leaves out enable, so rows inserted through this
	     * statement take the DEFAULT 1 from createTable. The eight placeholders match the eight
	     * binds in bindValuesInBulkInsert.
	     */
	    static String getBulkInsertString(){
			StringBuilder result = new StringBuilder();
			
			result.append("INSERT INTO ").append(TABLE_NAME).append(" ( ");
			result.append(Columns.ID.getName()).append(", ");
			result.append(Columns.IDENTITY_ID.getName()).append(", ");
			result.append(Columns.FRIENDLY_NAME.getName()).append(", ");
			result.append(Columns.ACCOUNT_NAME.getName()).append(", ");
			result.append(Columns.ORGANIZATION_IDENTITY_ID.getName()).append(", ");
			result.append(Columns.RECOVERY_KEY_LABEL.getName()).append(", ");
			result.append(Columns.NAME.getName()).append(", ");
			result.append(Columns.RECOVERY_KEY_ID.getName());
			result.append(" ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			
			return result.toString();
		}
		
		/**
		 * Binds _id as a required long, then seven text values in the insert's column order, each
		 * turned into an empty string when absent. enable has no placeholder, so any enable entry
		 * in values is ignored.
		 */
		static void bindValuesInBulkInsert(final SQLiteStatement stmt, final ContentValues values){
			int index = 1;
			
			// This is the only unboxed value for this table. A row without a numeric _id throws
			// before any text column is bound.
			stmt.bindLong(index++, values.getAsLong(Columns.ID.getName()));
			stmt.bindString(index++, values.getAsString(Columns.IDENTITY_ID.getName()) == null ? "" : values.getAsString(Columns.IDENTITY_ID.getName()));
			stmt.bindString(index++, values.getAsString(Columns.FRIENDLY_NAME.getName()) == null ? "" : values.getAsString(Columns.FRIENDLY_NAME.getName()));
			stmt.bindString(index++, values.getAsString(Columns.ACCOUNT_NAME.getName()) == null ? "" : values.getAsString(Columns.ACCOUNT_NAME.getName()));
			stmt.bindString(index++, values.getAsString(Columns.ORGANIZATION_IDENTITY_ID.getName()) == null ? "" : values.getAsString(Columns.ORGANIZATION_IDENTITY_ID.getName()));
			stmt.bindString(index++, values.getAsString(Columns.RECOVERY_KEY_LABEL.getName()) == null ? "" : values.getAsString(Columns.RECOVERY_KEY_LABEL.getName()));
			stmt.bindString(index++, values.getAsString(Columns.NAME.getName()) == null ? "" : values.getAsString(Columns.NAME.getName()));
			stmt.bindString(index++, values.getAsString(Columns.RECOVERY_KEY_ID.getName()) == null ? "" : values.getAsString(Columns.RECOVERY_KEY_ID.getName()));
		}
	}
	/* #<<< --- Identity --- <<<# */
	
	/* #>>> --- Contacts --- >>># */
	public static final class Contacts extends NccContent {
		private static final String LOG_TAG = Contacts.class.getSimpleName();
		/**
		 * Becomes the URI segment and the prefix of the contacts_name, contacts_value and
		 * contacts_type indexes.
		 */
		public static final String TABLE_NAME = "contacts";
		public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/ncc-contacts";
		public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/ncc-contacts";

		private Contacts(){
			super();
		}
        
	    /**
	     * NAME and VALUE are text and fall back to an empty string in a bulk insert. TYPE,
	     * LAST_USE and USED are integers that must be present there.
	     */
	    public enum Columns implements ColumnMetadata {
	    	ID("_id", "integer"),
	    	NAME("name", "text"),
	    	VALUE("value", "text"),
	    	TYPE("type", "integer"),
	    	LAST_USE("last_use", "integer"),
	    	USED("used", "integer");
	    	
	        private final String mName;
	        private final String mType;

	        private Columns(final String name, final String type) {
	            mName = name;
	            mType = type;
	        }

	        @Override
	        public int getIndex() { return ordinal(); }
	        @Override
	        public String getName() { return mName; }
	        @Override
	        public String getType() { return mType; }
    	}
	    
	    /**
	     * Declared in the same order as Columns, so index 3 of a cursor from this projection is
	     * type and index 5 is used.
	     */
	    public static final String[] PROJECTION = {
	    		Columns.ID.getName(),
	    		Columns.NAME.getName(),
	    		Columns.VALUE.getName(),
	    		Columns.TYPE.getName(),
	    		Columns.LAST_USE.getName(),
	    		Columns.USED.getName()	    		
	    };
		
	    /**
	     * Builds the table and then three single-column indexes in turn, on name, value and type.
	     * The builder is cleared with setLength(0) between them, so each execSQL receives exactly
	     * one statement.
	     */
	    public static void createTable(SQLiteDatabase db){
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
			sql.append(Columns.ID.getName()).append(" ").append(Columns.ID.getType()).append(", ");			
			sql.append(Columns.NAME.getName()).append(" ").append(Columns.NAME.getType()).append(", ");
			sql.append(Columns.VALUE.getName()).append(" ").append(Columns.VALUE.getType()).append(", ");
			sql.append(Columns.TYPE.getName()).append(" ").append(Columns.TYPE.getType()).append(", ");
			sql.append(Columns.LAST_USE.getName()).append(" ").append(Columns.LAST_USE.getType()).append(", ");
			sql.append(Columns.USED.getName()).append(" ").append(Columns.USED.getType()).append(", ");
			sql.append("PRIMARY KEY (").append(Columns.ID.getName()).append("));");
			db.execSQL(sql.toString());
			
			final StringBuilder index = new StringBuilder();
			index.append("CREATE INDEX ").append(TABLE_NAME).append("_").append(Columns.NAME.getName());
			index.append(" on ").append(TABLE_NAME).append("(").append(Columns.NAME.getName()).append(");");
			db.execSQL(index.toString());
			
			
			index.setLength(0);
			index.append("CREATE INDEX ").append(TABLE_NAME).append("_").append(Columns.VALUE.getName());
			index.append(" on ").append(TABLE_NAME).append("(").append(Columns.VALUE.getName()).append(");");
			db.execSQL(index.toString());
			
			index.setLength(0);
			index.append("CREATE INDEX ").append(TABLE_NAME).append("_").append(Columns.TYPE.getName());
			index.append(" on ").append(TABLE_NAME).append("(").append(Columns.TYPE.getName()).append(");");
			db.execSQL(index.toString());
			
		}
	    
	    /**
	     * The threshold here is 10. Stored versions below 10 lose all contact rows to the drop and
	     * rebuild. From 10 on, an upgrade such as 11 to 12 leaves the table as it is, and a
	     * downgrade such as 12 to 11 throws because version, the maximum, is 12.
	     */
	    public static void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion){
	    	int version = (oldVersion < newVersion) ? newVersion : oldVersion; 

	    	if (oldVersion < 10){
	    		Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
	    		
	    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
	    	} 
	    	else if (version != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version " + newVersion);
            }
	    }
	    
	    /**
	     * Six columns and six placeholders, in Columns order, matching the six binds below.
	     */
	    static String getBulkInsertString(){
			StringBuilder result = new StringBuilder();
			
			result.append("INSERT INTO ").append(TABLE_NAME).append(" ( ");
			result.append(Columns.ID.getName()).append(", ");
			result.append(Columns.NAME.getName()).append(", ");
			result.append(Columns.VALUE.getName()).append(", ");
			result.append(Columns.TYPE.getName()).append(", ");
			result.append(Columns.LAST_USE.getName()).append(", ");
			result.append(Columns.USED.getName());
			result.append(" ) VALUES (?, ?, ?, ?, ?, ?)");
			
			return result.toString();
		}
		
		/**
		 * _id, type, last_use and used are unboxed from getAsLong and must be present and numeric.
		 * The two text columns fall back to an empty string.
		 */
		static void bindValuesInBulkInsert(final SQLiteStatement stmt, final ContentValues values){
			int index = 1;
			
			stmt.bindLong(index++, values.getAsLong(Columns.ID.getName()));
			stmt.bindString(index++, values.getAsString(Columns.NAME.getName()) == null ? "" : values.getAsString(Columns.NAME.getName()));
			stmt.bindString(index++, values.getAsString(Columns.VALUE.getName()) == null ? "" : values.getAsString(Columns.VALUE.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.TYPE.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.LAST_USE.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.USED.getName()));
		}
	}
	/* #<<< --- Contacts --- <<<# */
	
	/* #>>> --- Operation --- >>># */
	public static final class Operation extends NccContent {
		private static final String LOG_TAG = Operation.class.getSimpleName();
		/**
		 * Used in the SQL and as the last segment of CONTENT_URI. No index name is built from it,
		 * because createTable adds none.
		 */
		public static final String TABLE_NAME = "operation";
		public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/ncc-operation";
		public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/ncc-operation";

		private Operation(){
			super();
		}
        
	    /**
	     * Only _id is an integer. The other four columns are text, so a bulk insert needs only _id
	     * to be non-null.
	     */
	    public enum Columns implements ColumnMetadata {
	    	ID("_id", "integer"),
	    	PATH("path", "text"),
	    	POLICY_FROM("policyFrom", "text"),
	    	POLICY_TO("policyTo", "text"),
	    	IDENTITY_ID("identityId", "text");
	    	
	        private final String mName;
	        private final String mType;

	        private Columns(final String name, final String type) {
	            mName = name;
	            mType = type;
	        }

	        @Override
	        public int getIndex() { return ordinal(); }
	        @Override
	        public String getName() { return mName; }
	        @Override
	        public String getType() { return mType; }
    	}
	    
	    public static final String[] PROJECTION = {
	    		Columns.ID.getName(),
	    		Columns.PATH.getName(),
	    		Columns.POLICY_FROM.getName(),
	    		Columns.POLICY_TO.getName(),
	    		Columns.IDENTITY_ID.getName()
	    };
		
	    /**
	     * Creates only the table with its primary key and adds no secondary index. The statement
	     * it runs is CREATE TABLE operation (_id integer, path text, policyFrom text, policyTo
	     * text, identityId text, PRIMARY KEY (_id));.
	     */
	    public static void createTable(SQLiteDatabase db){
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
			sql.append(Columns.ID.getName()).append(" ").append(Columns.ID.getType()).append(", ");			
			sql.append(Columns.PATH.getName()).append(" ").append(Columns.PATH.getType()).append(", ");
			sql.append(Columns.POLICY_FROM.getName()).append(" ").append(Columns.POLICY_FROM.getType()).append(", ");
			sql.append(Columns.POLICY_TO.getName()).append(" ").append(Columns.POLICY_TO.getType()).append(", ");
			sql.append(Columns.IDENTITY_ID.getName()).append(" ").append(Columns.IDENTITY_ID.getType()).append(", ");
			sql.append("PRIMARY KEY (").append(Columns.ID.getName()).append("));");
			db.execSQL(sql.toString());
		}
	    
	    /**
	     * Same threshold of 10 and the same max-based check as Contacts. From 10 on, it throws
	     * only when oldVersion exceeds newVersion.
	     */
	    public static void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion){
	    	int version = (oldVersion < newVersion) ? newVersion : oldVersion; 

	    	if (oldVersion < 10){
	    		Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
	    		
	    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
	    	} 
	    	else if (version != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version " + newVersion);
            }
	    }
	    
	    /**
	     * Five columns in Columns order, followed by five placeholders.
	     */
	    static String getBulkInsertString(){
			StringBuilder result = new StringBuilder();
			
			result.append("INSERT INTO ").append(TABLE_NAME).append(" ( ");
			result.append(Columns.ID.getName()).append(", ");
			result.append(Columns.PATH.getName()).append(", ");
			result.append(Columns.POLICY_FROM.getName()).append(", ");
			result.append(Columns.POLICY_TO.getName()).append(", ");
			result.append(Columns.IDENTITY_ID.getName());
			result.append(" ) VALUES (?, ?, ?, ?, ?)");
			
			return result.toString();
		}
		
		/**
		 * Only the _id bind can fail. The four text values each become an empty string when absent
		 * from values.
		 */
		static void bindValuesInBulkInsert(final SQLiteStatement stmt, final ContentValues values){
			int index = 1;
			
			stmt.bindLong(index++, values.getAsLong(Columns.ID.getName()));
			stmt.bindString(index++, values.getAsString(Columns.PATH.getName()) == null ? "" : values.getAsString(Columns.PATH.getName()));
			stmt.bindString(index++, values.getAsString(Columns.POLICY_FROM.getName()) == null ? "" : values.getAsString(Columns.POLICY_FROM.getName()));
			stmt.bindString(index++, values.getAsString(Columns.POLICY_TO.getName()) == null ? "" : values.getAsString(Columns.POLICY_TO.getName()));
			stmt.bindString(index++, values.getAsString(Columns.IDENTITY_ID.getName()) == null ? "" : values.getAsString(Columns.IDENTITY_ID.getName()));
		}
	}
	/* #<<< --- Operation --- <<<# */
	
	/* #>>> --- OpContent --- >>># */
	public static final class OpContent extends NccContent {
		private static final String LOG_TAG = OpContent.class.getSimpleName();
		/**
		 * Mixed-case name used as written in the SQL and in CONTENT_URI. SQLite matches table
		 * names without regard to case.
		 */
		public static final String TABLE_NAME = "opContent";
		public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/ncc-opcontent";
		public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/ncc-opcontent";

		private OpContent(){
			super();
		}
        
	    /**
	     * Four of the five columns are integers: _id, operationId, size and dir. The bulk bind
	     * unboxes each of them, so all four must be present; path alone is text.
	     */
	    public enum Columns implements ColumnMetadata {
	    	ID("_id", "integer"),
	    	OPERATION_ID("operationId", "integer"),
	    	PATH("path", "text"),
	    	SIZE("size", "integer"),
	    	DIR("dir", "integer");
	    	
	        private final String mName;
	        private final String mType;

	        private Columns(final String name, final String type) {
	            mName = name;
	            mType = type;
	        }

	        @Override
	        public int getIndex() { return ordinal(); }
	        @Override
	        public String getName() { return mName; }
	        @Override
	        public String getType() { return mType; }
    	}
	    
	    public static final String[] PROJECTION = {
	    		Columns.ID.getName(),
	    		Columns.OPERATION_ID.getName(),
	    		Columns.PATH.getName(),
	    		Columns.SIZE.getName(),
	    		Columns.DIR.getName()
	    };
		
	    /**
	     * Creates no index. The statement it runs is CREATE TABLE opContent (_id integer,
	     * operationId integer, path text, size integer, dir integer, PRIMARY KEY (_id));.
	     */
	    public static void createTable(SQLiteDatabase db){
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
			sql.append(Columns.ID.getName()).append(" ").append(Columns.ID.getType()).append(", ");			
			sql.append(Columns.OPERATION_ID.getName()).append(" ").append(Columns.OPERATION_ID.getType()).append(", ");
			sql.append(Columns.PATH.getName()).append(" ").append(Columns.PATH.getType()).append(", ");
			sql.append(Columns.SIZE.getName()).append(" ").append(Columns.SIZE.getType()).append(", ");
			sql.append(Columns.DIR.getName()).append(" ").append(Columns.DIR.getType()).append(", ");			
			sql.append("PRIMARY KEY (").append(Columns.ID.getName()).append("));");
			db.execSQL(sql.toString());
		}
	    
	    /**
	     * Threshold 10. Older stored versions drop and recreate the table, and from 10 on only a
	     * downgrade throws.
	     */
	    public static void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion){
	    	int version = (oldVersion < newVersion) ? newVersion : oldVersion; 

	    	if (oldVersion < 10){
	    		Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
	    		
	    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
	    	} 
	    	else if (version != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version " + newVersion);
            }
	    }
	    
	    /**
	     * Five columns and five placeholders, whose order must stay in step with
	     * bindValuesInBulkInsert.
	     */
	    static String getBulkInsertString(){
			StringBuilder result = new StringBuilder();
			
			result.append("INSERT INTO ").append(TABLE_NAME).append(" ( ");
			result.append(Columns.ID.getName()).append(", ");
			result.append(Columns.OPERATION_ID.getName()).append(", ");
			result.append(Columns.PATH.getName()).append(", ");
			result.append(Columns.SIZE.getName()).append(", ");
			result.append(Columns.DIR.getName());
			result.append(" ) VALUES (?, ?, ?, ?, ?)");
			
			return result.toString();
		}
		
		/**
		 * Binds four longs and one text value. A missing path becomes an empty string, while a
		 * missing integer value throws a NullPointerException on unboxing.
		 */
		static void bindValuesInBulkInsert(final SQLiteStatement stmt, final ContentValues values){
			int index = 1;
			
			stmt.bindLong(index++, values.getAsLong(Columns.ID.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.OPERATION_ID.getName()));
			stmt.bindString(index++, values.getAsString(Columns.PATH.getName()) == null ? "" : values.getAsString(Columns.PATH.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.SIZE.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.DIR.getName()));
		}
	}
	/* #<<< --- OpContent --- <<<# */
	
	/* #>>> --- Policy --- >>># */
	public static final class Policy extends NccContent {
		private static final String LOG_TAG = Policy.class.getSimpleName();
		public static final String TABLE_NAME = "policy";
		public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/ncc-policy";
		public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/ncc-policy";

		private Policy(){
			super();
		}
        
	    /**
	     * Every column except _id and override is declared text, including version and type, so
	     * those two are stored and bound as strings.
	     */
	    public enum Columns implements ColumnMetadata {
	    	ID("_id", "integer"),
	    	IDENTITY_ID("identityId", "text"),
	    	VERSION("version", "text"),
	    	TYPE("type", "text"),
	    	NAME("name", "text"),
	    	VALUE("value", "text"),
	    	OVERRIDE("override", "integer");
	    	
	        private final String mName;
	        private final String mType;

	        private Columns(final String name, final String type) {
	            mName = name;
	            mType = type;
	        }

	        @Override
	        public int getIndex() { return ordinal(); }
	        @Override
	        public String getName() { return mName; }
	        @Override
	        public String getType() { return mType; }
    	}
	    
	    public static final String[] PROJECTION = {
	    		Columns.ID.getName(),
	    		Columns.IDENTITY_ID.getName(),
	    		Columns.VERSION.getName(),
	    		Columns.TYPE.getName(),
	    		Columns.NAME.getName(),	    		
	    		Columns.VALUE.getName(),
	    		Columns.OVERRIDE.getName()
	    };
		
	    /**
	     * Creates the table and one index, policy_identityId, on the identityId column.
	     */
	    public static void createTable(SQLiteDatabase db){
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
			sql.append(Columns.ID.getName()).append(" ").append(Columns.ID.getType()).append(", ");			
			sql.append(Columns.IDENTITY_ID.getName()).append(" ").append(Columns.IDENTITY_ID.getType()).append(", ");
			sql.append(Columns.VERSION.getName()).append(" ").append(Columns.VERSION.getType()).append(", ");
			sql.append(Columns.TYPE.getName()).append(" ").append(Columns.TYPE.getType()).append(", ");
			sql.append(Columns.NAME.getName()).append(" ").append(Columns.NAME.getType()).append(", ");
			sql.append(Columns.VALUE.getName()).append(" ").append(Columns.VALUE.getType()).append(", ");
			sql.append(Columns.OVERRIDE.getName()).append(" ").append(Columns.OVERRIDE.getType()).append(", ");
			sql.append("PRIMARY KEY (").append(Columns.ID.getName()).append("));");
			db.execSQL(sql.toString());
			
			final StringBuilder index = new StringBuilder();
			index.append("CREATE INDEX ").append(TABLE_NAME).append("_").append(Columns.IDENTITY_ID.getName());
			index.append(" on ").append(TABLE_NAME).append("(").append(Columns.IDENTITY_ID.getName()).append(");");
			db.execSQL(index.toString());
		}
	    
	    /**
	     * Threshold 10. For example, 9 to 12 deletes all policy rows and rebuilds the table, 12 to
	     * 13 keeps them, and 13 to 12 throws.
	     */
	    public static void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion){
	    	int version = (oldVersion < newVersion) ? newVersion : oldVersion; 

	    	if (oldVersion < 10){
	    		Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
	    		
	    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
	    	} 
	    	else if (version != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version " + newVersion);
            }
	    }
	    
	    /**
	     * Seven columns in Columns order, with seven placeholders.
	     */
	    static String getBulkInsertString(){
			StringBuilder result = new StringBuilder();
			
			result.append("INSERT INTO ").append(TABLE_NAME).append(" ( ");
			result.append(Columns.ID.getName()).append(", ");
			result.append(Columns.IDENTITY_ID.getName()).append(", ");
			result.append(Columns.VERSION.getName()).append(", ");
			result.append(Columns.TYPE.getName()).append(", ");
			result.append(Columns.NAME.getName()).append(", ");
			result.append(Columns.VALUE.getName()).append(", ");
			result.append(Columns.OVERRIDE.getName());
			result.append(" ) VALUES (?, ?, ?, ?, ?, ?, ?)");
			
			return result.toString();
		}
		
		/**
		 * _id and override are unboxed from getAsLong and must be present. The five text values
		 * fall back to an empty string.
		 */
		static void bindValuesInBulkInsert(final SQLiteStatement stmt, final ContentValues values){
			int index = 1;
			
			stmt.bindLong(index++, values.getAsLong(Columns.ID.getName()));
			stmt.bindString(index++, values.getAsString(Columns.IDENTITY_ID.getName()) == null ? "" : values.getAsString(Columns.IDENTITY_ID.getName()));
			stmt.bindString(index++, values.getAsString(Columns.VERSION.getName()) == null ? "" : values.getAsString(Columns.VERSION.getName()));
			stmt.bindString(index++, values.getAsString(Columns.TYPE.getName()) == null ? "" : values.getAsString(Columns.TYPE.getName()));
			stmt.bindString(index++, values.getAsString(Columns.NAME.getName()) == null ? "" : values.getAsString(Columns.NAME.getName()));
			stmt.bindString(index++, values.getAsString(Columns.VALUE.getName()) == null ? "" : values.getAsString(Columns.VALUE.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.OVERRIDE.getName()));
		}
	}
	/* #<<< --- Policy --- <<<# */
	
	/* #>>> --- FolderPolicy --- >>># */
	public static final class FolderPolicy extends NccContent {
		private static final String LOG_TAG = FolderPolicy.class.getSimpleName();
		/**
		 * Current table name, used for the table itself, its CONTENT_URI and every insert.
		 */
		public static final String TABLE_NAME = "FolderPolicy";
		/**
		 * Table name still referenced in two places: createTable prefixes the path index with it,
		 * and upgradeTable drops any table by this name.
		 */
		public static final String OLD_TABLE_NAME = "nCyptedbox";
		public static final Uri CONTENT_URI = Uri.parse(NccContent.CONTENT_URI + "/" + TABLE_NAME);
		public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/ncc-folder-policy";
		public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/ncc-folder-policy";

		private FolderPolicy(){
			super();
		}
        
	    /**
	     * Declared in the same order as PROJECTION. The last three columns are integers that a
	     * bulk insert requires to be present.
	     */
	    public enum Columns implements ColumnMetadata {
	    	ID("_id", "integer"),
	    	PATH("path", "text"),
	    	REVISION("revision", "text"),
	    	CONTENT("content", "text"),
	        IS_ORGANIZATION("isOrganization", "integer"),
	        SECURITY_LEVEL("securityLevel", "integer"),
	        SENSITIVITY("sensitivity", "integer");
	    	
	        private final String mName;
	        private final String mType;

	        private Columns(final String name, final String type) {
	            mName = name;
	            mType = type;
	        }

	        @Override
	        public int getIndex() { return ordinal(); }
	        @Override
	        public String getName() { return mName; }
	        @Override
	        public String getType() { return mType; }
    	}
	    
	    public static final String[] PROJECTION = {
	    		Columns.ID.getName(),
	    		Columns.PATH.getName(),
	    		Columns.REVISION.getName(),
                    Columns.CONTENT.getName(),
                    Columns.IS_ORGANIZATION.getName(),
                    Columns.SECURITY_LEVEL.getName(),
                    Columns.SENSITIVITY.getName()
	    };
		
	    /**
	     * Creates the table and its single path index. The index is named from OLD_TABLE_NAME,
	     * giving nCyptedbox_path on FolderPolicy(path), so this index name does not start with
	     * TABLE_NAME.
	     */
	    public static void createTable(SQLiteDatabase db){
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
			sql.append(Columns.ID.getName()).append(" ").append(Columns.ID.getType()).append(", ");			
			sql.append(Columns.PATH.getName()).append(" ").append(Columns.PATH.getType()).append(", ");
			sql.append(Columns.REVISION.getName()).append(" ").append(Columns.REVISION.getType()).append(", ");
			sql.append(Columns.CONTENT.getName()).append(" ").append(Columns.CONTENT.getType()).append(", ");
                        sql.append(Columns.IS_ORGANIZATION.getName()).append(" ").append(Columns.IS_ORGANIZATION.getType()).append(", ");
                        sql.append(Columns.SECURITY_LEVEL.getName()).append(" ").append(Columns.SECURITY_LEVEL.getType()).append(", ");
                        sql.append(Columns.SENSITIVITY.getName()).append(" ").append(Columns.SENSITIVITY.getType()).append(", ");
			sql.append("PRIMARY KEY (").append(Columns.ID.getName()).append("));");
			db.execSQL(sql.toString());
			
			final StringBuilder index = new StringBuilder();
			index.append("CREATE INDEX ").append(OLD_TABLE_NAME).append("_").append(Columns.PATH.getName());
			index.append(" on ").append(TABLE_NAME).append("(").append(Columns.PATH.getName()).append(");");
			db.execSQL(index.toString());
		}
	    
	    /**
	     * The threshold here is 12. Below it, the old-named table and the current one are both
	     * dropped, with all their rows, before createTable runs. From 12 on, only a downgrade
	     * throws; for example, 13 to 12 yields version 13, which is not 12.
	     */
	    public static void upgradeTable(final SQLiteDatabase db, final int oldVersion, final int newVersion){
	    	int version = (oldVersion < newVersion) ? newVersion : oldVersion; 

	    	if (oldVersion < 12){
	    		Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
	    		
	    		// DROP TABLE also removes that table's indexes. If the old table carried an index
	    		// named nCyptedbox_path, it is therefore gone before createTable issues CREATE
	    		// INDEX under that name, which would otherwise fail.
	    		db.execSQL("DROP TABLE IF EXISTS " + OLD_TABLE_NAME + ";");
	    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
	    	} 
	    	else if (version != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version " + newVersion);
            }
	    }
	    
	    /**
	     * Seven columns in Columns order with seven placeholders, written into the current table
	     * only.
	     */
	    static String getBulkInsertString(){
			StringBuilder result = new StringBuilder();
			
			result.append("INSERT INTO ").append(TABLE_NAME).append(" ( ");
			result.append(Columns.ID.getName()).append(", ");
			result.append(Columns.PATH.getName()).append(", ");
			result.append(Columns.REVISION.getName()).append(", ");
			result.append(Columns.CONTENT.getName()).append(", ");
			result.append(Columns.IS_ORGANIZATION.getName()).append(", ");
			result.append(Columns.SECURITY_LEVEL.getName()).append(", ");
			result.append(Columns.SENSITIVITY.getName());
			result.append(" ) VALUES (?, ?, ?, ?, ?, ?, ?)");
			
			return result.toString();
		}
		
		/**
		 * Binds _id and the three text values first, with each text value becoming an empty string
		 * when absent. It then binds the three integer columns, which throw on unboxing if
		 * missing.
		 */
		static void bindValuesInBulkInsert(final SQLiteStatement stmt, final ContentValues values){
			int index = 1;
			
			stmt.bindLong(index++, values.getAsLong(Columns.ID.getName()));
			stmt.bindString(index++, values.getAsString(Columns.PATH.getName()) == null ? "" : values.getAsString(Columns.PATH.getName()));
			stmt.bindString(index++, values.getAsString(Columns.REVISION.getName()) == null ? "" : values.getAsString(Columns.REVISION.getName()));
			stmt.bindString(index++, values.getAsString(Columns.CONTENT.getName()) == null ? "" : values.getAsString(Columns.CONTENT.getName()));
                        stmt.bindLong(index++, values.getAsLong(Columns.IS_ORGANIZATION.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.SECURITY_LEVEL.getName()));
			stmt.bindLong(index++, values.getAsLong(Columns.SENSITIVITY.getName()));
		}
	}
	/* #<<< --- FolderPolicy --- <<<# */

}
