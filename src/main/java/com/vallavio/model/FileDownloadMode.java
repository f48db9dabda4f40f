/*
 * Four download modes passed between components as a Parcelable. Each mode is written as its
 * ordinal and read back by indexing values(), so reordering or removing constants changes what a
 * written int means.
 */
package com.vallavio.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum FileDownloadMode implements Parcelable{
    DECRYPT,ENCRYPT,MAIL,FAVORITE;


    public static final Parcelable.Creator<FileDownloadMode> CREATOR = new Parcelable.Creator<FileDownloadMode>()
    {
        public FileDownloadMode createFromParcel(Parcel source)
        {
            return FileDownloadMode.values()[source.readInt()];
        }
        public FileDownloadMode[] newArray(int size)
        {
            return new FileDownloadMode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(ordinal());
    }


}
