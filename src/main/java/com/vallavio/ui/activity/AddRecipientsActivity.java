/*
 * Builds three lists of Contact objects: the whole address book, the top rows by last use and the
 * top rows by use count from the provider's contacts table. It marks each entry checked when it
 * equals a contact passed in, and hands all three lists to ContactsAdapter for one list view.
 * Selection state lives on the Contact objects and is collected back through the adapter when the
 * user confirms. The chosen contacts go back to the caller as the activity result.
 */
package com.vallavio.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.vallavio.R;
import com.vallavio.model.Contact;
import com.vallavio.provider.NccContent;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.adapter.ContactsAdapter;
import com.vallavio.util.Contacts;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contact picker. Lists the recently and the most often used recipients (from the contacts table)
 * above all contacts of the address book, each with a check box. Contacts passed in EXTRA_SELECTED
 * start checked; OK returns the checked ones, each once, in RESULT_CONTACTS.
 */
public class AddRecipientsActivity extends BaseCheckPinDDActivity {

    public static final String TAG = AddRecipientsActivity.class.getSimpleName();
    public static final String EXTRA_SELECTED = "EXTRA_SELECTED";
    public static final String RESULT_CONTACTS = "RESULT_CONTACTS";
    /**
     * Rows per top section; queryTop stops reading the cursor once it has this many.
     */
    private static final int TOP_COUNT = 3;

    private ContactsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_recipients);

        List<Contact> contacts = Contacts.getInstance(this).getContactsList();
        List<Contact> recent = queryTop(NccContent.Contacts.Columns.LAST_USE);
        List<Contact> mostUsed = queryTop(NccContent.Contacts.Columns.USED);
        ArrayList<Contact> selected = getIntent().getParcelableArrayListExtra(EXTRA_SELECTED);
        if (selected != null) {
            // The flag is set on every list's entries because the sections may hold their own
            // instances of the same contact; matching goes through Contact.equals via contains.
            for (List<Contact> list : Arrays.asList(contacts, recent, mostUsed)) {
                for (Contact contact : list) {
                    // Every entry is set, so one that is not in the selection is explicitly
                    // unchecked. Without EXTRA_SELECTED the flags stay as the objects were built.
                    contact.setSelected(selected.contains(contact));
                }
            }
        }

        mAdapter = new ContactsAdapter(this, contacts);
        mAdapter.setRecentContacts(recent);
        mAdapter.setMostUsedContact(mostUsed);
        ((ListView) findViewById(R.id.add_recipients_list_view)).setAdapter(mAdapter);
    }

    /**
     * The first TOP_COUNT rows of the contacts table by the given column, highest first.
     */
    private List<Contact> queryTop(NccContent.Contacts.Columns column) {
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor cursor = getContentResolver().query(NccContent.Contacts.CONTENT_URI, NccContent.Contacts.PROJECTION,
                null, null, column.getName() + " DESC");
        if (cursor != null) {
            try {
                while (contacts.size() < TOP_COUNT && cursor.moveToNext()) {
                    contacts.add(Contact.from(cursor));
                }
            } catch (Exception e) {
                L.e(TAG, e);
            } finally {
                cursor.close();
            }
        }
        return contacts;
    }

    public void handleDoneClick(View view) {
        // A contact checked in more than one section is returned once.
        ArrayList<Contact> result = new ArrayList<Contact>();
        // getSelected may list the same person from several sections; contains, based on
        // Contact.equals, keeps the first one and preserves the order.
        for (Contact contact : mAdapter.getSelected()) {
            if (!result.contains(contact)) {
                result.add(contact);
            }
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(RESULT_CONTACTS, result);
        setResult(RESULT_OK, data);
        finish();
    }
}
