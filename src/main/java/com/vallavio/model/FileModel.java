/*
 * Describes one remote entry by its path, its size and a type bit field, and parcels those three
 * fields in a fixed order. Equality and hashing use the path alone, so two entries with the same
 * path but a different size or type count as the same entry in sets and maps.
 */
package com.vallavio.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FileModel implements Parcelable {

    /**
     * TYPE_FILE is 0, and the others are single bits that can be combined; for example, 3 marks a
     * shared folder and 5 an encrypted one.
     */
    public static final int TYPE_FILE = 0;
    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_SHARED_FOLDER = 2;
    public static final int TYPE_ENCRYPTED_FOLDER = 4;

    @Override
    public int describeContents() {
        return 0;
    }

    public String path;
    public long size;
    public int type;

    public FileModel() {
    }

    /**
     * Any nonzero type counts as a directory, including a value that carries only the shared bit
     * or only the encrypted bit.
     */
    public boolean isDir() {
        return type != TYPE_FILE;
    }

    public boolean isShared() {
        return (type & TYPE_SHARED_FOLDER) > 0;
    }

    public boolean isEncrypted() {
        return (type & TYPE_ENCRYPTED_FOLDER) > 0;
    }

    public FileModel(String path, long size, int type) {
        this.path = path;
        this.size = size;
        this.type = type;
    }

    public static final Parcelable.Creator<FileModel> CREATOR = new Parcelable.Creator<FileModel>() {
        @Override
        public FileModel createFromParcel(Parcel in) {
            return new FileModel(in);
        }

        @Override
        public FileModel[] newArray(int size) {
            return new FileModel[size];
        }
    };

    public FileModel(Parcel in) {
        path = in.readString();
        size = in.readLong();
        type = in.readInt();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeInt(type);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean res = false;
        if (o != null) {
            if (this == o) {
                res = true;
            } else if (o instanceof FileModel) {
                res = this.path.equals(((FileModel) (o)).path);
            }
        }
        return res;
    }

    @Override
    public String toString() {
        // Ends with a newline, so concatenated entries print one per line.
        return path + " type:" + type + "\n";
    }
}
