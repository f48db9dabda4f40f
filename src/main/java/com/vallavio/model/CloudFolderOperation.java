/*
 * Carries a folder operation between Android components: the identity, the folder path, source and
 * target policy strings, and the FileModel entries inside the folder. getTotalSize sums those
 * entries. The Parcel constructor and writeToParcel must read and write the same five fields in
 * the same order.
 */
package com.vallavio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CloudFolderOperation implements Parcelable {
    public int id;
    public String identityID;
    public String folderPath;
    public String policyFrom;
    public String policyTo;
    public ArrayList<FileModel> content;

    public CloudFolderOperation() {
    }

    /**
     * Adds up each entry's size, so entries of 100 and 250 give 350; a null list gives 0, and so
     * does an empty one.
     */
    public long getTotalSize() {
        if (content == null) {
            return 0;
        }
        long res = 0;
        for (FileModel file : content) {
            res += file.size;
        }
        return res;
    }

    public static final Creator<CloudFolderOperation> CREATOR = new Creator<CloudFolderOperation>() {
        @Override
        public CloudFolderOperation createFromParcel(Parcel in) {
            return new CloudFolderOperation(in);
        }

        @Override
        public CloudFolderOperation[] newArray(int size) {
            return new CloudFolderOperation[size];
        }
    };

    /**
     * Reads in the exact order writeToParcel writes. id is not part of the parcel and stays 0 on
     * this side.
     */
    public CloudFolderOperation(Parcel in) {
        policyFrom = in.readString();
        policyTo = in.readString();
        folderPath = in.readString();
        identityID = in.readString();
        content = in.createTypedArrayList(FileModel.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(policyFrom);
        dest.writeString(policyTo);
        dest.writeString(folderPath);
        dest.writeString(identityID);
        dest.writeTypedList(content);
    }
}
