/*
 * Models a recipient picked in a chips text field or loaded from the contacts table: a name, a
 * value, and a type saying whether the value parsed as a phone number, an email, or neither. It
 * converts to and from Parcel, Cursor and ContentValues, and builds a WHERE clause that finds its
 * own row. Type is stored by ordinal in both the parcel and the database, so the order of the enum
 * constants must not change. Equality also matches plain Chip objects by name and value, and
 * hashCode mirrors that.
 */
package com.vallavio.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.kpbird.chipsedittext.Chip;
import com.kpbird.chipsedittext.ChipsEditText;
import com.vallavio.provider.NccContent;

public class Contact implements Parcelable, Comparable<Contact>, Chip {
    /**
     * INVALID is ordinal 0, PHONE 1 and EMAIL 2; these numbers are what the TYPE column and the
     * parcel hold.
     */
    public enum Type {
        INVALID,
        PHONE,
        EMAIL
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Selection state for the list UI; it travels through the parcel but is not put into
     * ContentValues.
     */
    private boolean mSelected;
    private String mName;
    private Type mType;
    private String mValue;
    /**
     * mLastUse and mUsed are filled only from the database and are not written to the parcel, so a
     * parceled copy reads them as 0.
     */
    private long mLastUse;
    private long mUsed;


    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Writes selected, name, type ordinal and value; the Parcel constructor reads them back in
        // this order.
        dest.writeInt(mSelected ? 1 : 0);
        dest.writeString(mName);
        dest.writeInt(mType.ordinal());
        dest.writeString(mValue);
    }

    private Contact(Parcel in) {
        mSelected = in.readInt() > 0;
        mName = in.readString();
        // An int outside 0..2 throws ArrayIndexOutOfBoundsException here.
        mType = Type.values()[in.readInt()];
        mValue = in.readString();
    }


    public Contact(String name, Type type, String value) {
        mName = name;
        mType = type;
        mValue = value;

    }

    /**
     * A valid phone number in the chip value wins. Only after that is the chip value checked as an
     * email. If neither check passes, the type is INVALID.
     */
    public static Contact from(Chip chip) {
        Type type = Type.INVALID;
        if (ChipsEditText.ContactValidator.isPhoneValid(chip.getValue())) {
            type = Type.PHONE;
        } else if (ChipsEditText.ContactValidator.isEmailValid(chip.getValue())) {
            type = Type.EMAIL;
        }
        return new Contact(chip.getName(), type, chip.getValue());
    }

    /**
     * Reads columns by their fixed indexes from NccContent, so the cursor must carry that table's
     * columns in that order. The TYPE column must hold a valid ordinal, or indexing values()
     * throws.
     */
    public static Contact from(Cursor cursor) throws Exception {
        String name = cursor.getString(NccContent.Contacts.Columns.NAME.getIndex());
        String value = cursor.getString(NccContent.Contacts.Columns.VALUE.getIndex());
        Type type = Type.values()[cursor.getInt(NccContent.Contacts.Columns.TYPE.getIndex())];
        long lastUse = cursor.getLong(NccContent.Contacts.Columns.LAST_USE.getIndex());
        long used = cursor.getLong(NccContent.Contacts.Columns.USED.getIndex());
        Contact c = new Contact(name, type, value);
        c.setLastUse(lastUse);
        c.setUsed(used);
        return c;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    @Override
    public String getName() {
        return mName;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        if (obj == this) {
            res = true;
        } else if (obj instanceof Contact) {
            Contact another = (Contact) obj;
            res = another.mName.equals(mName) && another.mType == mType && another.mValue.equals(mValue);
        } else if (obj instanceof Chip) {
            Chip another = (Chip) obj;
            res = another.getName().equals(mName) && another.getValue().equals(mValue);
        }
        return res;

    }

    /**
     * Name and value only, as a Chip equal to this contact need not be a Contact.
     */
    @Override
    public int hashCode() {
        return 31 * (mName == null ? 0 : mName.hashCode()) + (mValue == null ? 0 : mValue.hashCode());
    }

    @Override
    public String toString() {
        return mName + ":" + mValue;
    }

    @Override
    public int compareTo(Contact another) {
        // Orders by name ignoring case, so "ann" and "Ann" compare as 0 even when their values
        // differ.
        return this.mName.compareToIgnoreCase(another.getName());
    }

    public long getUsed() {
        return mUsed;
    }

    public void setUsed(long mUsed) {
        this.mUsed = mUsed;
    }

    public long getLastUse() {
        return mLastUse;
    }

    public void setLastUse(long mLastUse) {
        this.mLastUse = mLastUse;
    }

    /**
     * Holds every persisted column, with type stored as its ordinal; the selection flag is not
     * stored.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(NccContent.Contacts.Columns.NAME.getName(), getName());
        cv.put(NccContent.Contacts.Columns.VALUE.getName(), getValue());
        cv.put(NccContent.Contacts.Columns.TYPE.getName(), getType().ordinal());
        cv.put(NccContent.Contacts.Columns.LAST_USE.getName(), getLastUse());
        cv.put(NccContent.Contacts.Columns.USED.getName(), getUsed());

        return cv;
    }

    public String getWhere() {
        return String.format("%s=\"%s\" AND %s=\"%s\" AND %s=%d",
                NccContent.Contacts.Columns.NAME.getName(), escapeQuotes(getName()),
                NccContent.Contacts.Columns.VALUE.getName(), escapeQuotes(getValue()),
                NccContent.Contacts.Columns.TYPE.getName(), getType().ordinal());
    }

    // Doubles embedded quotes so the value stays inside its quoted SQL literal.
    private static String escapeQuotes(String s) {
        return s == null ? null : s.replace("\"", "\"\"");
    }

}
