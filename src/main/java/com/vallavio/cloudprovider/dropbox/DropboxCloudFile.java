/*
 * Dropbox variant of CloudFile that adds no state; each constructor hands its local File, database
 * Cursor or Parcel to the superclass.
 */
package com.vallavio.cloudprovider.dropbox;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallavio.cloudprovider.CloudFile;

import java.io.File;

public class DropboxCloudFile extends CloudFile {

    /**
     * Rebuilds this subclass rather than the base class, so unparcelled objects keep their Dropbox
     * type while CloudFile's parcel constructor does all the reading.
     */
    public static final Parcelable.Creator<DropboxCloudFile> CREATOR = new Parcelable.Creator<DropboxCloudFile>() {
        public DropboxCloudFile createFromParcel(Parcel in) {
            return new DropboxCloudFile(in);
        }

        public DropboxCloudFile[] newArray(int size) {
            return new DropboxCloudFile[size];
        }
    };

    public DropboxCloudFile(File file) {
        super(file);
    }

    public DropboxCloudFile(Cursor cursor) {
        super(cursor);
    }

    public DropboxCloudFile(Parcel in) {
        super(in);
    }

}
