/*
 * Exercises trusted sharing end to end: a file's share button, the portal prompt,
 * TrustedSharingActivity with its contact picker, expiration timer, watermark, share type,
 * permission and advanced options, and finally the request the fake server recorded. Each child
 * screen is taken with host.next and its result handed back with host.returnResult, so a child
 * must be finished before its parent is used again. AddressBook serves the device contacts, while
 * the app's own contacts table in NccContent counts how often each recipient was used. After a
 * share, used reads that table back and audited decrypts the server's uploads to find the audit
 * record.
 */
package com.vallavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.Contact;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.provider.NccContent;
import com.vallavio.storage.KeyStorage;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.TrustedSharingActivity;
import com.vallavio.ui.dialog.TimerDHMDialog;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

public class SharingJobsTest extends JobTest {

    @Test
    public void sharesAnEncryptedFileWithAnEmailAndAPhoneRecipient() throws Exception {
        // Carol is in the device's address book with her phone and her email; the app reads it when it starts.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        MainActivity main = linkedWithFile("report.pdf");
        copyIntoNewPrivateFolder(main, "report.pdf", "Secret");
        // Opening the folder makes its files, including the copied encrypted report, the rows
        // tapped below.
        tap(main, "Secret");
        // Her phone was a recipient twice before: it is in the app's own contacts table too.
        Contact carol = new Contact("Carol", Contact.Type.PHONE, "+15550100");
        // The count of 2 is the base that the final check expects to reach 3 after this one share.
        carol.setUsed(2);
        host.app().getContentResolver().insert(NccContent.Contacts.CONTENT_URI, carol.toContentValues());

        tapButton(main, "report.pdf", R.id.trusted_share_image_view);
        portal(main, true);
        Activity share = host.next();
        assertEquals(TrustedSharingActivity.class, share.getClass());
        assertTrue(AppHost.texts(share).contains("report.pdf"));
        // Each typed recipient ends with ", " as the field's separator; the field text checked
        // later keeps that form.
        type(share, R.id.recipients_text_view, "bob@example.org, ");
        click(share, share.getString(R.string.trusted_sharing_add_recipients));
        Activity pick = host.next();
        assertTrue(AppHost.texts(pick).containsAll(Arrays.asList("Recent", "Popular", "All Contacts")));
        // Her phone under Recent; her email only the address book knows, under All Contacts.
        tapContact(pick, "+15550100");
        tapContact(pick, "carol@example.net");
        click(pick, pick.getString(R.string.ok));
        host.returnResult(pick, share);
        // Picked entries are appended after the typed one; the phone row from the app's table
        // shows its name in parentheses, while the email from the address book does not.
        assertEquals("bob@example.org, carol@example.net, +15550100(Carol), ",
                ((TextView) share.findViewById(R.id.recipients_text_view)).getText().toString());
        click(share, R.id.activity_trusted_sharing_set_expiration_timer_checkbox);
        click(share, R.id.activity_trusted_sharing_set_expiration_timer_checkbox);
        press(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling the timer dialog must leave the box unchecked.
        assertFalse(((CheckBox) share.findViewById(R.id.activity_trusted_sharing_set_expiration_timer_checkbox)).isChecked());
        click(share, R.id.activity_trusted_sharing_set_expiration_timer_checkbox);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.days_number_picker)).setValue(2);
        press(AlertDialog.BUTTON_POSITIVE);
        // One click on the watermark box ends with watermark false in the sent request.
        click(share, R.id.activity_trusted_sharing_add_watermark_checkbox);
        click(share, share.getString(R.string.trusted_sharing_share_type));
        choose(share, "Named recipients only");
        click(share, share.getString(R.string.trusted_sharing_permission));
        choose(share, "View and print");
        click(share, share.getString(R.string.trusted_sharing_advanced));
        Activity options = host.next();
        // The viewing time-out row is hidden for this PDF, unlike for the image in
        // limitsTheViewingTimeOfASharedImage.
        assertFalse(options.findViewById(R.id.activity_adv_opts_time_out_layout).isShown());
        type(options, R.id.activity_adv_opts_message_edittext, "For Monday");
        // Ticking the security code box opens a PIN screen whose result must be returned before
        // the options screen is saved.
        click(options, R.id.activity_adv_opts_sec_code_checkbox);
        Activity pin = host.next();
        type(pin, R.id.activity_pin_code_edit_text, "4321");
        click(pin, pin.getString(R.string.save));
        host.returnResult(pin, options);
        click(options, options.getString(R.string.save));
        host.returnResult(options, share);
        click(share, R.id.activity_trusted_share_button);

        // The first recorded share: the path is the encrypted .zip inside the private folder,
        // recipients keep the field's order without their names, "Named recipients only" is sent
        // as sharing-type 1 and "View and print" as permission print.
        JSONObject sent = host.server.getShares().get(0);
        assertEquals("/Secret/report.pdf.zip", sent.getString("path"));
        assertEquals(1, sent.getInt("is-encrypted"));
        assertEquals("[\"bob@example.org\",\"carol@example.net\",\"+15550100\"]", sent.getJSONArray("recipients").toString());
        assertEquals(2 * TimerDHMDialog.SECONDS_IN_DAY, sent.getLong("expire-ttl"));
        assertFalse(sent.getBoolean("watermark"));
        assertEquals(1, sent.getInt("sharing-type"));
        assertEquals("print", sent.getString("permission"));
        assertEquals("For Monday", sent.getString("message"));
        assertEquals("4321", sent.getString("pin"));
        assertEquals(share.getString(R.string.sharecomplete), toast());
        // The third entry of sent belongs to the phone recipient, and its link is the one the SMS
        // must carry.
        String link = sent.getJSONArray("sent").getJSONObject(2).getString("share_url");
        // A phone recipient gets the link through an SMS activity started for a result; the PIN
        // SMS is started only after the first returns RESULT_OK, and the sharing screen finishes
        // after the second.
        Intent sms = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals("sms:+15550100", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("report.pdf.zip with you: " + link));
        shadowOf(share).receiveResult(sms, Activity.RESULT_OK, null);
        host.idle();
        sms = shadowOf(share).getNextStartedActivityForResult().intent;
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("PIN for report.pdf.zip from " + host.dropbox.getName() + ": 4321"));
        shadowOf(share).receiveResult(sms, Activity.RESULT_OK, null);
        host.idle();
        assertTrue(share.isFinishing());

        // One share adds one use per recipient: the phone goes from 2 to 3, and the two addresses
        // not in the table before end at 1.
        assertEquals(3, used("+15550100"));
        assertEquals(1, used("carol@example.net"));
        assertEquals(1, used("bob@example.org"));
        // The action is found by decrypting the server's uploads with the server key.
        assertTrue(audited("TrustedSharing"));
    }

    @Test
    public void thePickerListsEveryContactAndAnAddressTypedWithItsNameIsNotAddedAgain() throws Exception {
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        Activity share = shareScreen("notes.txt");
        // The address is typed together with its name in parentheses, the form the field itself
        // uses for a picked contact.
        type(share, R.id.recipients_text_view, "carol@example.net(Carol), ");
        click(share, share.getString(R.string.trusted_sharing_add_recipients));
        Activity pick = host.next();
        // No recent or popular ones: no headers, both of Carol's rows.
        assertFalse(AppHost.texts(pick).contains("All Contacts"));
        assertTrue(AppHost.texts(pick).containsAll(Arrays.asList("+15550100", "carol@example.net")));
        tapContact(pick, "carol@example.net");
        click(pick, pick.getString(R.string.ok));
        host.returnResult(pick, share);
        // After picking the same address the field holds it once, as a bare address.
        assertEquals("carol@example.net, ", ((TextView) share.findViewById(R.id.recipients_text_view)).getText().toString());
    }

    @Test
    public void limitsTheViewingTimeOfASharedImage() throws Exception {
        Activity share = shareScreen("photo.jpg");
        type(share, R.id.recipients_text_view, "bob@example.org, ");
        click(share, share.getString(R.string.trusted_sharing_advanced));
        Activity options = host.next();
        // The time-out row is shown for an image.
        assertTrue(options.findViewById(R.id.activity_adv_opts_time_out_layout).isShown());
        // On by default (60 s); off and on again asks for minutes and seconds.
        click(options, R.id.activity_adv_opts_time_out_checkbox);
        click(options, R.id.activity_adv_opts_time_out_checkbox);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.minutes_number_picker)).setValue(2);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.seconds_number_picker)).setValue(30);
        press(AlertDialog.BUTTON_POSITIVE);
        click(options, options.getString(R.string.save));
        host.returnResult(options, share);
        click(share, R.id.activity_trusted_share_button);

        JSONObject sent = host.server.getShares().get(0);
        // A file outside a private folder is shared under its own path, with no .zip added.
        assertEquals("/photo.jpg", sent.getString("path"));
        assertEquals("150", sent.getString("view-time"));
        assertEquals(share.getString(R.string.sharecomplete), toast());
    }

    @Test
    public void theWebPortalIsAllowedOnItsPageBeforeTheFirstShare() throws Exception {
        MainActivity main = linkedWithFile("notes.txt");
        tapButton(main, "notes.txt", R.id.trusted_share_image_view);
        // Refusing on the portal page cancels with a toast and opens no screen; tapping again and
        // allowing opens the sharing screen.
        portal(main, false);
        assertEquals("Request cancel", toast());
        assertNull(host.next());

        tapButton(main, "notes.txt", R.id.trusted_share_image_view);
        portal(main, true);
        Activity share = host.next();
        assertEquals(TrustedSharingActivity.class, share.getClass());
        assertTrue(AppHost.texts(share).contains("notes.txt"));
    }

    @Test
    public void aPlainZipIsSharedWithoutAPassword() throws Exception {
        Activity share = shareScreen("photos.zip");
        // The sharing screen opens directly with no password dialog first; dialogText becomes the
        // failure message if a dialog did appear.
        assertTrue(dialogText(), share instanceof TrustedSharingActivity);
        assertTrue(AppHost.texts(share).contains("photos.zip"));
    }

    @Test
    public void refusesLargeForbiddenUnaddressedAndOverfullShares() throws Exception {
        try (RandomAccessFile movie = new RandomAccessFile(new File(host.dropbox, "movie.mp4"), "rw")) {
            // One byte over CloudFile.MAX_SIZE_FOR_TRUSTED_SHARE; the refusal dialog appears
            // before any portal prompt.
            movie.setLength(CloudFile.MAX_SIZE_FOR_TRUSTED_SHARE + 1);
        }
        bobsEncryptedFile("plan.doc");
        MainActivity main = linkedWithFile("notes.txt");
        tapButton(main, "movie.mp4", R.id.trusted_share_image_view);
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.trusted_sharing_100mb_error)));
        press(AlertDialog.BUTTON_POSITIVE);

        // Another user's encrypted file passes the portal step but is then refused as forbidden,
        // and no sharing screen starts.
        tapButton(main, "plan.doc", R.id.trusted_share_image_view);
        portal(main, true);
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.main_trusted_share_forbidden)));
        assertNull(host.next());
        press(AlertDialog.BUTTON_POSITIVE);

        tapButton(main, "notes.txt", R.id.trusted_share_image_view);
        // No portal prompt is answered this time: the sharing screen follows the tap directly.
        Activity share = host.next();
        click(share, R.id.activity_trusted_share_button);
        assertEquals("Please add recipients.", toast());
        // An entry that is not a valid address is refused, and still nothing has reached the
        // server.
        type(share, R.id.recipients_text_view, "bob, ");
        click(share, R.id.activity_trusted_share_button);
        assertEquals("Some of recipients are incorrect,please fix or remove them.", toast());
        assertEquals(0, host.server.getShares().size());

        // Twenty recipients at most: a contact picked on top of twenty typed ones is left out.
        StringBuilder twenty = new StringBuilder();
        for (int i = 1; i <= 20; i++) {
            twenty.append("guest").append(i).append("@example.org, ");
        }
        type(share, R.id.recipients_text_view, twenty.toString());
        // Adding a contact to the app's table gives the picker a row to tap beyond the twenty
        // typed recipients.
        host.app().getContentResolver().insert(NccContent.Contacts.CONTENT_URI,
                new Contact("Carol", Contact.Type.PHONE, "+15550100").toContentValues());
        click(share, share.getString(R.string.trusted_sharing_add_recipients));
        Activity pick = host.next();
        tapContact(pick, "Carol");
        click(pick, pick.getString(R.string.ok));
        host.returnResult(pick, share);
        assertEquals(share.getString(R.string.contacts_over_limit), toast());
        click(share, R.id.activity_trusted_share_button);
        // The share goes out with only the twenty typed recipients.
        assertEquals(20, host.server.getShares().get(0).getJSONArray("recipients").length());
    }

    private MainActivity linkedWithFile(String name) throws Exception {
        // Every file gets the same small text body, whatever its extension.
        put(name, "quarterly figures");
        return linked("ann@example.com");
    }

    /** A linked account with the file: its share button, allowed on the portal page, opens the sharing screen. */
    private Activity shareScreen(String name) throws Exception {
        MainActivity main = linkedWithFile(name);
        tapButton(main, name, R.id.trusted_share_image_view);
        portal(main, true);
        // host.next returns the sharing screen started once the portal is allowed.
        return host.next();
    }

    /** A file another user encrypted with his own key, which the service gives no one else. */
    private void bobsEncryptedFile(String name) throws Exception {
        // Encrypting from a temporary directory writes only the .zip into the linked folder, so no
        // plain copy appears there.
        File plain = new File(Files.createTempDirectory("bob").toFile(), name);
        Files.write(plain.toPath(), "the plan".getBytes(StandardCharsets.UTF_8));
        // The zip comment carries the other user's owner record; its identifiers are passed as
        // they stand.
        String comment = "<zipcipher ver=\"1\"><rc rcid=\"{6BFC2936-E7C0-470A-8254-A20DD1CE0289}\"><r>"
                + "<rk>CC740634-47C3-4B52-997F-CC1C57EE983A</rk><rb><![CDATA[c2VhbGVk]]></rb></r></rc>"
                + "<ar><o><id>bob@example.org</id><fn>Bob</fn></o></ar></zipcipher>";
        // The output is the name plus ".zip", which the file list shows under the bare name tapped
        // later.
        NccClientAndroid.encryptFile(plain.getPath(), new File(host.dropbox, name + ".zip").getPath(), comment, "pass", false, false);
    }

    /** How often the app's contacts table says the recipient (phone number or email) was used. */
    private int used(String value) {
        // Selects the row by the VALUE column with a bound argument.
        Cursor cursor = host.app().getContentResolver().query(NccContent.Contacts.CONTENT_URI, NccContent.Contacts.PROJECTION,
                NccContent.Contacts.Columns.VALUE.getName() + "=?", new String[]{value}, null);
        try {
            // A missing row fails with the value as its message rather than reading as 0 uses.
            assertTrue(value, cursor.moveToFirst());
            return cursor.getInt(NccContent.Contacts.Columns.USED.getIndex());
        } finally {
            // The cursor is closed even when the assertion fails.
            cursor.close();
        }
    }

    /** Whether an audit record the server received, opened with the server key, names the action. */
    private boolean audited(String action) throws Exception {
        // Each upload's file part is written to a temporary zip and decrypted with the server key;
        // an upload that does not decrypt gives null and is skipped, and the action must appear as
        // a quoted JSON string.
        String serverKey = KeyStorage.getInstance().getServerKey().value;
        for (Map<String, byte[]> upload : host.server.getUploads()) {
            File record = File.createTempFile("audit", ".zip");
            Files.write(record.toPath(), upload.get("file"));
            String plain = NccClientAndroid.decryptFileWithKey(record.getPath(), record.getParent() + "/plain-" + record.getName(), serverKey);
            if (plain != null && read(new File(plain)).contains("\"" + action + "\"")) {
                return true;
            }
        }
        return false;
    }

    /** The prompt before a share, then the web portal's page (see answerPortal). */
    private void portal(MainActivity main, boolean allow) throws Exception {
        // The prompt text comes from the dbx_token_prompt resource, so it matches whatever that
        // string holds.
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.dbx_token_prompt)));
        answerPortal(main, allow);
    }

    /** Taps the contact picker's first row that shows the text, scrolling down to the end when none does. */
    private void tapContact(Activity pick, String text) {
        ListView list = pick.findViewById(R.id.add_recipients_list_view);
        View v = AppHost.find(list, text);
        if (v == null) {
            // The list builds only the rows on screen, so selecting the last position brings the
            // end into view, and host.idle lets it lay those rows out.
            list.setSelection(list.getCount() - 1);
            host.idle();
            v = AppHost.find(list, text);
        }
        assertNotNull("no row " + text, v);
        // Climbs from the matched text view to the row that is a direct child of the list, because
        // the click is handled by the row.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The device's address book (its contacts provider): Carol with a phone number and an email. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the contacts list query is told apart, returning one contact with a phone;
            // every other URI gets one DATA1 row, the number for the phone table and the email
            // otherwise.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                cursor.addRow(new Object[]{7, "Carol", 1});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data.DATA1});
            cursor.addRow(new Object[]{uri.equals(Phone.CONTENT_URI) ? "+15550100" : "carol@example.net"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider ready; the write methods below change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
