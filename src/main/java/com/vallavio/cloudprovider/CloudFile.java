/*
 * Holds one cloud entry's metadata: its path, directory and NCryptedBox flags, hash, ids, size,
 * sharing and revision values, and a Properties object. It converts that metadata to and from
 * database rows, reading a Cursor by column index and writing ContentValues by column name, and to
 * and from a Parcel. The Parcel constructor must read values in exactly the order writeToParcel
 * writes them. CREATOR rebuilds every parcelled entry as a DropboxCloudFile. getParent and
 * getPolicyFromParents query the same CloudStorage table to walk up the folder tree.
 */
package com.vallavio.cloudprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallavio.cloudprovider.dropbox.DropboxCloudFile;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.provider.NccContent;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudFile implements Parcelable {

    public static final String NEED_UPLOAD = "need upload";
    /**
     * Equals 104,857,600 bytes (100 × 1024 × 1024).
     */
    public static final int MAX_SIZE_FOR_TRUSTED_SHARE = 100 * 1024 * 1024;
    public static final String TAG = CloudFile.class.getSimpleName();

    private long mId;
    private long mParentId;
    private boolean mIsDirectory;
    /**
     * Holds the path. getName tolerates null here, but getPath, equals, hashCode and writeToParcel
     * dereference it directly.
     */
    private File mFile;
    private boolean mNCryptedBox;
    /**
     * Remote hash. isLocalRevisionLatest compares localRevision against this raw field, not
     * against the "" that getHash substitutes for null.
     */
    private String mHash;
    private Properties mProperties;

    private List<CloudFile> mChildren;
    private String localRevision;
    private long mSize;
    public boolean shared;
    public String offlineRevision;

    public CloudFile(File file){
        mProperties = new Properties();
        mFile = file;

    }

    public CloudFile(String filePath){
        mProperties = new Properties();
        mFile = new File(filePath);
    }


    /**
     * The cursor must already sit on a row. Indexes come from the Columns constants, so the query
     * has to use a projection in that order, as getParent does with PROJECTION. If the cursor is
     * closed, nothing is read and mFile stays null.
     */
    public CloudFile(Cursor cursor)  throws IllegalArgumentException {
        mProperties = new Properties();
        if(!cursor.isClosed()) {
            try {
                mFile = new File(cursor.getString(NccContent.CloudStorage.Columns.PATH.getIndex()));
                mIsDirectory = cursor.getInt(NccContent.CloudStorage.Columns.IS_DIRECTORY.getIndex()) > 0;
                mNCryptedBox = cursor.getInt(NccContent.CloudStorage.Columns.NCRYPTEDBOX.getIndex()) > 0;
                mHash = cursor.getString(NccContent.CloudStorage.Columns.HASH.getIndex());
                mId = cursor.getLong(NccContent.CloudStorage.Columns.ID.getIndex());
                mParentId = cursor.getLong(NccContent.CloudStorage.Columns.PARENT_ID.getIndex());
                mSize = cursor.getLong(NccContent.CloudStorage.Columns.SIZE.getIndex());

                mProperties.setIsOrganization(cursor.getInt(NccContent.CloudStorage.Columns.IS_ORGANIZATION.getIndex()) > 0);
                final int securityLevelOrdinal = cursor.getInt(NccContent.CloudStorage.Columns.SECURITY_LEVEL.getIndex());

                // Stored as an ordinal, so reordering the enum changes the meaning of existing
                // rows. An out-of-range value throws and becomes the IllegalArgumentException
                // below.
                mProperties.setSecurityLevel(Properties.SecurityLevel.values()[securityLevelOrdinal]);
                final int sensetivityOrdinal = cursor.getInt(NccContent.CloudStorage.Columns.SENSETIVITY.getIndex());
                mProperties.setSensetivity(Properties.Sensitivity.values()[sensetivityOrdinal]);

                mProperties.setPolicy(cursor.getString(NccContent.CloudStorage.Columns.POLICY.getIndex()));
                // Only exactly 1 counts as shared, while the other flags accept any positive
                // value.
                shared = cursor.getInt(NccContent.CloudStorage.Columns.SHARED.getIndex()) == 1;
                localRevision = cursor.getString(NccContent.CloudStorage.Columns.LOCAL_REV.getIndex());
                offlineRevision = cursor.getString(NccContent.CloudStorage.Columns.OFFLINE_FILE_REVISION.getIndex());
            } catch (Exception e) {
                L.e(TAG, e);
                throw new IllegalArgumentException("Can't build CloudFile from passed cursor.");
            }
        }
    }

    public String getName(){
        return mFile != null ? mFile.getName() : null;
    }

    /**
     * Needs mFile to be set; an instance built from a closed cursor has none.
     */
    public String getPath(){
        return mFile.getAbsolutePath();
    }

    public void setPath(String path){
        mFile = new File(path);
    }

    /**
     * Drops the trailing ".zip" only when the entry counts as encrypted. Example: "report.pdf.zip"
     * matches the name.ext.zip pattern and becomes "report.pdf". A plain "photos.zip" stays
     * unchanged unless the box flag or a PRIVATE or PRIVATE_SHARED level is set.
     */
    public String getFriendlyName() {
        final String name = getName();
        final boolean iszip = name.endsWith(".zip");
        boolean ncrypted = isNCryptedBox() || getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE ||
                getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED || name.matches(".+\\.[a-z_0-9_A-Z]+\\.zip");
        String newFileName = name;
        if(iszip && ncrypted){
            newFileName = name.substring(0, name.length() - 4);
        }
        return newFileName;
    }

    /**
     * Returns true as soon as any recovery key id from the comment maps to an identity with a
     * non-empty account name. If the comment yields no ids, the result is false.
     */
    public static boolean isUserFileOwner(Context context, String comment){
        List<String> recoveryKeyIDs = NccKey.getRecoveryKeyIDsFromComment(comment);
        final IdentityService service = IdentityService.from(context);

        boolean isCurrentAccountFileOwner = false;
        for (String recoveryKeyID : recoveryKeyIDs) {
            final Identity identity = service.getIdentityByRecoveryKey(recoveryKeyID);
            if (identity != null && !CommonUtil.isEmpty(identity.getAccountName())) {
                isCurrentAccountFileOwner = true;
                break;
            }
        }
        return isCurrentAccountFileOwner;
    }


    public boolean isDirectory(){
        return mIsDirectory;
    }

    public void setDirectory(boolean isDir){
        mIsDirectory = isDir;
    }

    public boolean isNCryptedBox(){
        return mNCryptedBox;
    }

    public void setNCryptedBox(boolean NCryptedBox){
        mNCryptedBox = NCryptedBox;
    }

    /**
     * Never returns null, so toContentValues stores "" for a missing hash.
     */
    public String getHash(){
        return mHash == null ? "" : mHash;
    }

    public void setHash(String hash){
        mHash = hash;
    }

    public List<CloudFile> getChildren(){
        return mChildren;
    }

    public void setChildren(List<CloudFile> children){
        mChildren = children;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        this.mParentId = parentId;
    }

    /**
     * Created lazily, so even after setProperties(null) the callers that go through this getter
     * get an object.
     */
    public Properties getProperties() {
        if(mProperties == null){
            mProperties = new Properties();
        }
        return mProperties;
    }

    public void setProperties(Properties properties) {
        mProperties = properties;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    /**
     * mId is not among the values written here.
     */
    public ContentValues toContentValues(){
        final ContentValues contentValues = new ContentValues();

        contentValues.put(NccContent.CloudStorage.Columns.PARENT_ID.getName(), getParentId());
        contentValues.put(NccContent.CloudStorage.Columns.PATH.getName(), getPath());
        // Lowercased copy of the path, which getPolicyFromParents matches against for
        // case-insensitive ancestor lookups.
        contentValues.put(NccContent.CloudStorage.Columns.LOWERPATH.getName(), getPath().toLowerCase());
        contentValues.put(NccContent.CloudStorage.Columns.IS_DIRECTORY.getName(), isDirectory() ? 1 : 0);
        contentValues.put(NccContent.CloudStorage.Columns.NCRYPTEDBOX.getName(), isNCryptedBox() ? 1 : 0);
        contentValues.put(NccContent.CloudStorage.Columns.HASH.getName(), getHash());

        contentValues.put(NccContent.CloudStorage.Columns.IS_ORGANIZATION.getName(), getProperties().isOrganization());
        // Enums are stored as ordinals, matching the way the Cursor constructor reads them back.
        contentValues.put(NccContent.CloudStorage.Columns.SECURITY_LEVEL.getName(), getProperties().getSecurityLevel().ordinal());
        contentValues.put(NccContent.CloudStorage.Columns.SENSETIVITY.getName(), getProperties().getSensetivity().ordinal());

        contentValues.put(NccContent.CloudStorage.Columns.POLICY.getName(), getProperties().getPolicy());
        contentValues.put(NccContent.CloudStorage.Columns.SIZE.getName(), mSize);
        contentValues.put(NccContent.CloudStorage.Columns.SHARED.getName(), shared ? 1 : 0);
        contentValues.put(NccContent.CloudStorage.Columns.LOCAL_REV.getName(), this.localRevision);
        contentValues.put(NccContent.CloudStorage.Columns.OFFLINE_FILE_REVISION.getName(), this.offlineRevision);

        return contentValues;
    }

    @Override
    public String toString() {
        return "CloudFile{" +
                "mId=" + mId +
                ", mParentId=" + mParentId +
                ", mIsDirectory=" + mIsDirectory +
                ", mFile=" + mFile +
                ", mNCryptedBox=" + mNCryptedBox +
                ", mHash='" + mHash + '\'' +
                ", localRevision='" + localRevision + '\'' +
                ", mSize=" + mSize +
                ", shared=" + shared +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CloudFile)) return false;

        final CloudFile cloudFile = (CloudFile) o;

        if (mIsDirectory != cloudFile.mIsDirectory) return false;
        if (!mFile.equals(cloudFile.mFile)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Only the fields equals compares, so equal entries hash alike.
        int result = 1008 + (mIsDirectory ? 1 : 0);
        result = 12 * result + mFile.hashCode();
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mParentId);
        dest.writeInt(mIsDirectory ? 1 : 0);
        dest.writeString(mFile.getAbsolutePath());
        dest.writeInt(mNCryptedBox ? 1 : 0);
        dest.writeString(mHash);
        // Children are written recursively, and each one is read back through CREATOR.
        dest.writeTypedList(mChildren);
        dest.writeInt(mProperties.isOrganization() ? 1 : 0);
        dest.writeInt(mProperties.getSecurityLevel().ordinal());
        dest.writeInt(mProperties.getSensetivity().ordinal());
        dest.writeString(mProperties.getPolicy());
        dest.writeLong(mSize);
        dest.writeInt(shared ? 1 : 0);
        dest.writeString(this.localRevision);
    }

    public static final Parcelable.Creator<CloudFile> CREATOR = new Parcelable.Creator<CloudFile>() {
        @Override
        public CloudFile createFromParcel(Parcel in) {
            // Whatever subclass was written, the reader always receives a DropboxCloudFile.
            return new DropboxCloudFile(in);
        }

        @Override
        public CloudFile[] newArray(int size) {
            return new DropboxCloudFile[size];
        }
    };

    /**
     * Reads values in the order writeToParcel wrote them. Ordinals outside the enum range throw
     * ArrayIndexOutOfBoundsException.
     */
    protected CloudFile(Parcel in) {
        mProperties = new Properties();
        mId = in.readLong();
        mParentId = in.readLong();
        mIsDirectory = in.readInt() > 0;
        mFile = new File(in.readString());
        mNCryptedBox = in.readInt() > 0;
        mHash = in.readString();
        mChildren = new ArrayList<CloudFile>();
        in.readTypedList(mChildren, CREATOR);

        mProperties = new Properties();
        mProperties.setIsOrganization(in.readInt() > 0);
        mProperties.setSecurityLevel(Properties.SecurityLevel.values()[in.readInt()]);
        mProperties.setSensetivity(Properties.Sensitivity.values()[in.readInt()]);
        mProperties.setPolicy(in.readString());
        mSize = in.readLong();
        shared = in.readInt() == 1;
        this.localRevision = in.readString();
    }

    public String getLocalRevision() {
        return localRevision;
    }

    public void setLocalRevision(String localRevision) {
        this.localRevision = localRevision;
    }

    /**
     * Looks up the row whose id equals mParentId and wraps the first match as a DropboxCloudFile.
     * Returns null when the query gives no cursor or no row; the cursor is closed whenever one was
     * returned.
     */
    public CloudFile getParent(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        StringBuilder selection = new StringBuilder();
        selection.append(NccContent.CloudStorage.Columns.ID.getName());
        selection.append("=").append(getParentId());

        Cursor c = contentResolver.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, selection.toString(), null, null);

        CloudFile result = null;
        if (c != null) {
            if (c.moveToFirst()) {
                result = new DropboxCloudFile(c);
            }
            c.close();
        }
        return result;
    }

    public String getCloudProvider() {
        return "dropbox";
    }

    /**
     * Finds the policy of the nearest ancestor folder. The bound value is this path in lowercase,
     * and a row matches when its lowerpath plus "/%" is a LIKE prefix of it, and it has a policy
     * or is shared. Example: for "/A/b/c.txt", rows "/a" and "/a/b" match.
     */
    public String getPolicyFromParents(Context context) {

        final ContentResolver contentResolver = context.getContentResolver();

        StringBuilder where = new StringBuilder();
        where.append("? like ").append(NccContent.CloudStorage.Columns.LOWERPATH.getName()).append("||'/%' and ").
                append("( ").append(NccContent.CloudStorage.Columns.POLICY.getName()).append(" <>'' or ")
                .append(" " + NccContent.CloudStorage.Columns.SHARED.getName() + " ").
                append("=1 )");

        String [] value = {this.getPath().toLowerCase()};
        // Descending order puts longer prefixes first, so "/a/b" is checked before "/a", which
        // makes the nearest ancestor win.
        String order = NccContent.CloudStorage.Columns.LOWERPATH + " desc";

        Cursor c = contentResolver.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION, where.toString(), value, order);
        // Stays null when no ancestor qualifies, or when the nearest shared ancestor has no
        // policy.
        String result = null;
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    final String policy = c.getString(NccContent.CloudStorage.Columns.POLICY.getIndex());
                    if (!CommonUtil.isEmpty(policy)) {
                        result = policy;
                        break;
                    }
                    // A shared parent without a policy ends the search
                    if(c.getInt(NccContent.CloudStorage.Columns.SHARED.getIndex()) == 1){
                        break;
                    }

                } while (c.moveToNext());
            }
            c.close();
        }
        return result;
    }

    public boolean isLocalRevisionLatest() {
        // With no local revision the copy is never current. Otherwise it is current only when it
        // equals the remote hash, so a null hash also gives false.
        if (localRevision == null) return false;
        return localRevision.equals(mHash);
    }

    /**
     * Cuts at the last "/". Example: "/a/b" gives "/a", "/a" gives "/" because the slash is at
     * index 0, and "/" itself gives "".
     */
    public String getParentPath() {
        String path = getPath();
        String parentPath = "";

        if (path != null && !"/".equals(path)) {
            int indSlash = path.lastIndexOf("/");

            if (indSlash > 0) {
                parentPath = path.substring(0, indSlash);
            } else {
                parentPath = "/";
            }
        }
        return parentPath;
    }

    /*
     * Size as mb, kb or plain bytes
     */
    public static String getFileSizeStr(long sizeBytes) {
        final StringBuilder sb = new StringBuilder();

        // Rounded to three decimals. So 1,572,864 bytes shows "1.5 mb", 512,000 bytes shows
        // "500.0 kb", and 900 bytes shows "900 bytes".
        final float sizeMb = Math.round(sizeBytes * 1000 / (1024f * 1024f)) / 1000f;
        if (sizeMb >= 1) {
            sb.append(sizeMb).append(" mb");
        } else {
            final float sizeKb = Math.round(sizeBytes * 1000 / (1024f)) / 1000f;
            // Just under 1024 stays in bytes. Example: 1,000 bytes gives 976.56, rounded to 977,
            // so 0.977 kb, and the text is "1000 bytes". Negative sizes also end in the bytes
            // branch.
            if (sizeKb >= 1) {
                sb.append(sizeKb).append(" kb");
            } else {
                sb.append(sizeBytes).append(" bytes");
            }
        }
        return sb.toString();
    }

    public File getFile() {
        return mFile;
    }

    /**
     * Checks the path on the local file system, not in cloud storage.
     */
    public boolean exists() {
        return mFile.exists();
    }

}
