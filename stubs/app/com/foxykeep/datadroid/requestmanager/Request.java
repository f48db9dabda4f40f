// Stand-in for DataDroid's Request (the library is not served): written from the app's call sites.
package com.foxykeep.datadroid.requestmanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * A request type plus its parameters, kept in a Bundle (so a missing key or a value of another
 * type reads as null, false or 0). Two requests are equal when their types and parameters are.
 */
public final class Request implements Parcelable {

    private final int mRequestType;
    private final Bundle mParams = new Bundle();

    public Request(int requestType) {
        mRequestType = requestType;
    }

    public int getRequestType() {
        return mRequestType;
    }

    public void put(String name, String value) {
        mParams.putString(name, value);
    }

    public void put(String name, boolean value) {
        mParams.putBoolean(name, value);
    }

    public void put(String name, int value) {
        mParams.putInt(name, value);
    }

    public void put(String name, long value) {
        mParams.putLong(name, value);
    }

    /** A Bundle put here is read back with getBundle. The value may be null. */
    public void put(String name, Parcelable value) {
        mParams.putParcelable(name, value);
    }

    public boolean contains(String name) {
        return mParams.containsKey(name);
    }

    public String getString(String name) {
        return mParams.getString(name);
    }

    public boolean getBoolean(String name) {
        return mParams.getBoolean(name);
    }

    public int getInt(String name) {
        return mParams.getInt(name);
    }

    public long getLong(String name) {
        return mParams.getLong(name);
    }

    public <T extends Parcelable> T getParcelable(String name) {
        return mParams.getParcelable(name);
    }

    public Bundle getBundle(String name) {
        return mParams.getBundle(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Request && ((Request) o).mRequestType == mRequestType
                && sameContent(mParams, ((Request) o).mParams);
    }

    private static boolean sameContent(Bundle a, Bundle b) {
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            Object x = a.get(key);
            Object y = b.get(key);
            if (x instanceof Bundle && y instanceof Bundle) {
                if (!sameContent((Bundle) x, (Bundle) y)) {
                    return false;
                }
            } else if (!Arrays.deepEquals(new Object[] { x }, new Object[] { y })) {
                // deepEquals also compares arrays and nulls by content.
                return false;
            }
        }
        return true;
    }

    /** Only the type, so the hash stays the same when a parameter is put while the request runs. */
    @Override
    public int hashCode() {
        return mRequestType;
    }

    @Override
    public String toString() {
        return "Request{type=" + mRequestType + ", params=" + mParams + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRequestType);
        dest.writeBundle(mParams);
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel source) {
            Request request = new Request(source.readInt());
            // The parameters are app classes: read them with the loader that loaded this class.
            request.mParams.putAll(source.readBundle(Request.class.getClassLoader()));
            return request;
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
