/*
 * Keeps a process-wide, sorted list of phone and email contacts read from the Android contacts
 * provider. The first getInstance call creates the single instance and starts an AsyncTask. Off
 * the main thread, that task queries every contact and then runs one phone lookup and one email
 * lookup per contact. onPostExecute then swaps the result into mContactsList on the main thread.
 * Until that happens getContactsList returns an empty list, and the list is never reloaded
 * afterwards.
 */
package com.vallavio.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.vallavio.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Contacts {

    public static final String TAG = Contacts.class.getSimpleName();

    private Context mContext;

    private List<Contact> mContactsList = new ArrayList<Contact>();

    private static Contacts sInstance;

    private Contacts(Context context) {
        mContext = context;
    }

    public static synchronized Contacts getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Contacts(context);
            // load runs only when the instance is first created, so later calls with another
            // Context reuse the first instance and never refresh the list.
            sInstance.load();
        }
        return sInstance;
    }

    private void load() {
        new ContactsLoaderAsyncTask().execute();
    }

    /**
     * Returns a copy, so changes made by callers never reach mContactsList.
     */
    public List<Contact> getContactsList() {
        return new ArrayList<Contact>(mContactsList);
    }

    private class ContactsLoaderAsyncTask extends AsyncTask<Void, Void, List<Contact>> {
        @Override
        protected List<Contact> doInBackground(Void... params) {
            List<Contact> contacts = new ArrayList<Contact>();
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                if (cursor == null) {
                    return contacts;
                }

                while (cursor.moveToNext()) {
                    // The Phone._ID constant is used only as a column name here; it names the same
                    // _id column as the Contacts table, and that is the id the per-contact lookups
                    // filter on.
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    String phoneNumber = extractPhoneNumber(id);
                    String email = extractEmail(id);

                    // The phone entry also needs HAS_PHONE_NUMBER above zero, while the email
                    // entry only needs a name and a non-empty address.
                    if (hasPhoneNumber > 0 && name != null && phoneNumber != null && !CommonUtil.isEmpty(phoneNumber)) {
                        Contact contact = new Contact(name, Contact.Type.PHONE, phoneNumber);
                        contacts.add(contact);
                    }

                    if (name != null && email != null && !CommonUtil.isEmpty(email)) {
                        Contact contact = new Contact(name, Contact.Type.EMAIL, email);
                        contacts.add(contact);
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Ordered by Contact's own compareTo before the list is handed to onPostExecute.
            Collections.sort(contacts);
            return contacts;
        }

        private String extractEmail(String id) {
            Cursor c = null;
            try {
                // Returns the DATA value of the first email row for this contact id, or null when
                // the query returns no cursor or finds no row; the cursor is closed on every path.
                c = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                if (c == null) {
                    return null;
                }

                if (!c.moveToFirst()) {
                    return null;
                }

                return c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        private String extractPhoneNumber(String id) {
            Cursor pCur = null;
            try {
                // Same pattern as extractEmail: the NUMBER of the first phone row for the contact,
                // or null.
                pCur = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                if (pCur == null) {
                    return null;
                }

                if (!pCur.moveToFirst()) {
                    return null;
                }

                return pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            } finally {
                if (pCur != null) {
                    pCur.close();
                }
            }
        }

        @Override
        protected void onPostExecute(List<Contact> contacts) {
            // Runs on the main thread and replaces the reference rather than filling the existing
            // list.
            mContactsList = new ArrayList<Contact>(contacts);
        }
    }
}
