/*
 * Holds one message for a recipient along with the recipient's contact type, and can be passed
 * between components as a Parcelable. The parcel constructor reads recipient, message, then type,
 * in the same order writeToParcel writes them, so the two must change together.
 */
package com.vallavio.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TrustedSharingMessage implements Parcelable {

    private String mRecipient;
    private String mMessage;
    private Contact.Type mType;

    /**
     * Required by the Parcelable contract; Android finds this static field by name to rebuild
     * single instances and arrays.
     */
    public static final Parcelable.Creator<TrustedSharingMessage> CREATOR = new Parcelable.Creator<TrustedSharingMessage>() {
        public TrustedSharingMessage createFromParcel(Parcel in) {
            return new TrustedSharingMessage(in);
        }

        public TrustedSharingMessage[] newArray(int size) {
            return new TrustedSharingMessage[size];
        }
    };

    public TrustedSharingMessage(String recipient, Contact.Type type, String message) {
        mRecipient = recipient;
        mType = type;
        mMessage = message;
    }

    private TrustedSharingMessage(Parcel in) {
        mRecipient = in.readString();
        mMessage = in.readString();
        // The type is carried as its enum ordinal, so reordering or inserting Contact.Type
        // constants changes what existing parcels decode to.
        mType = Contact.Type.values()[in.readInt()];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mRecipient);
        out.writeString(mMessage);
        out.writeInt(mType.ordinal());
    }

    public String toString() {
        return mRecipient + ":" + mMessage;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (o == this) {
            result = true;
        } else if (o instanceof TrustedSharingMessage) {
            TrustedSharingMessage trustedSharingMessage = (TrustedSharingMessage) o;
            // Two messages are equal only when recipient, message text and type all match;
            // comparing the type with == is exact for enum constants.
            if (trustedSharingMessage.mRecipient.equals(mRecipient)
                    && mMessage.equals(trustedSharingMessage.mMessage)
                    && mType == trustedSharingMessage.getType()) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public String getRecipient() {
        return mRecipient;
    }

    public String getMessage() {
        return mMessage;
    }

    public Contact.Type getType() {
        return mType;
    }

}
