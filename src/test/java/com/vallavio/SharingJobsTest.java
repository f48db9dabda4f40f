package com.vallavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.vallavio.model.Contact;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.provider.NccContent;
import com.vallavio.storage.KeyStorage;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.TrustedSharingActivity;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class SharingJobsTest extends JobTest {

    @Test
    public void sharesAnEncryptedFileWithAnEmailAndAPhoneRecipient() throws Exception {
        MainActivity main = linkedWithFile("report.pdf");
        copyIntoNewPrivateFolder(main, "report.pdf", "Secret");
        tap(main, "Secret");
        // Carol was a recipient twice before: she is in the app's own contacts table.
        Contact carol = new Contact("Carol", Contact.Type.PHONE, "+15550100");
        carol.setUsed(2);
        host.app().getContentResolver().insert(NccContent.Contacts.CONTENT_URI, carol.toContentValues());

        tapButton(main, "report.pdf", R.id.trusted_share_image_view);
        portal(main, true);
        Activity share = host.next();
        assertEquals(TrustedSharingActivity.class, share.getClass());
        assertTrue(AppHost.texts(share).contains("report.pdf"));
        type(share, R.id.recipients_text_view, "bob@example.org, ");
        click(share, share.getString(R.string.trusted_sharing_add_recipients));
        Activity pick = host.next();
        tapContact(pick, "Carol");
        click(pick, pick.getString(R.string.ok));
        host.returnResult(pick, share);
        click(share, R.id.activity_trusted_sharing_set_expiration_timer_checkbox);
        click(share, R.id.activity_trusted_sharing_set_expiration_timer_checkbox);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.days_number_picker)).setValue(2);
        press(AlertDialog.BUTTON_POSITIVE);
        click(share, R.id.activity_trusted_sharing_add_watermark_checkbox);
        click(share, share.getString(R.string.trusted_sharing_share_type));
        choose(share, "Named recipients only");
        click(share, share.getString(R.string.trusted_sharing_permission));
        choose(share, "View and print");
        click(share, share.getString(R.string.trusted_sharing_advanced));
        Activity options = host.next();
        type(options, R.id.activity_adv_opts_message_edittext, "For Monday");
        click(options, R.id.activity_adv_opts_sec_code_checkbox);
        Activity pin = host.next();
        type(pin, R.id.activity_pin_code_edit_text, "4321");
        click(pin, pin.getString(R.string.save));
        host.returnResult(pin, options);
        click(options, options.getString(R.string.save));
        host.returnResult(options, share);
        click(share, R.id.activity_trusted_share_button);

        JSONObject sent = host.server.getShares().get(0);
        assertEquals("/Secret/report.pdf.zip", sent.getString("path"));
        assertEquals(1, sent.getInt("is-encrypted"));
        assertEquals("[\"bob@example.org\",\"+15550100\"]", sent.getJSONArray("recipients").toString());
        assertEquals(2 * 86400, sent.getLong("expire-ttl"));
        assertFalse(sent.getBoolean("watermark"));
        assertEquals(1, sent.getInt("sharing-type"));
        assertEquals("print", sent.getString("permission"));
        assertEquals("For Monday", sent.getString("message"));
        assertEquals("4321", sent.getString("pin"));
        assertEquals(share.getString(R.string.sharecomplete), toast());
        String link = sent.getJSONArray("sent").getJSONObject(1).getString("share_url");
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

        assertEquals(3, used("Carol"));
        assertEquals(1, used("bob@example.org"));
        assertTrue(audited("TrustedSharing"));
    }

    @Test
    public void theWebPortalIsAllowedOnItsPageBeforeTheFirstShare() throws Exception {
        MainActivity main = linkedWithFile("notes.txt");
        tapButton(main, "notes.txt", R.id.trusted_share_image_view);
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
    public void refusesLargeForbiddenUnaddressedAndOverfullShares() throws Exception {
        try (RandomAccessFile movie = new RandomAccessFile(new File(host.dropbox, "movie.mp4"), "rw")) {
            movie.setLength(100 * 1024 * 1024 + 1);
        }
        bobsEncryptedFile("plan.doc");
        MainActivity main = linkedWithFile("notes.txt");
        tapButton(main, "movie.mp4", R.id.trusted_share_image_view);
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.trusted_sharing_100mb_error)));
        press(AlertDialog.BUTTON_POSITIVE);

        tapButton(main, "plan.doc", R.id.trusted_share_image_view);
        portal(main, true);
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.main_trusted_share_forbidden)));
        assertNull(host.next());
        press(AlertDialog.BUTTON_POSITIVE);

        tapButton(main, "notes.txt", R.id.trusted_share_image_view);
        Activity share = host.next();
        click(share, R.id.activity_trusted_share_button);
        assertEquals("Please add recipients.", toast());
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
        host.app().getContentResolver().insert(NccContent.Contacts.CONTENT_URI,
                new Contact("Carol", Contact.Type.PHONE, "+15550100").toContentValues());
        click(share, share.getString(R.string.trusted_sharing_add_recipients));
        Activity pick = host.next();
        tapContact(pick, "Carol");
        click(pick, pick.getString(R.string.ok));
        host.returnResult(pick, share);
        assertEquals(share.getString(R.string.contacts_over_limit), toast());
        click(share, R.id.activity_trusted_share_button);
        assertEquals(20, host.server.getShares().get(0).getJSONArray("recipients").length());
    }

    private MainActivity linkedWithFile(String name) throws Exception {
        put(name, "quarterly figures");
        return linked("ann@example.com");
    }

    /** A file another user encrypted with his own key, which the service gives no one else. */
    private void bobsEncryptedFile(String name) throws Exception {
        File plain = new File(Files.createTempDirectory("bob").toFile(), name);
        Files.write(plain.toPath(), "the plan".getBytes(StandardCharsets.UTF_8));
        String comment = "<zipcipher ver=\"1\"><rc rcid=\"{6BFC2936-E7C0-470A-8254-A20DD1CE0289}\"><r>"
                + "<rk>CC740634-47C3-4B52-997F-CC1C57EE983A</rk><rb><![CDATA[c2VhbGVk]]></rb></r></rc>"
                + "<ar><o><id>bob@example.org</id><fn>Bob</fn></o></ar></zipcipher>";
        NccClientAndroid.encryptFile(plain.getPath(), new File(host.dropbox, name + ".zip").getPath(), comment, "pass", false, false);
    }

    private int used(String name) {
        Cursor c = host.app().getContentResolver().query(NccContent.Contacts.CONTENT_URI, NccContent.Contacts.PROJECTION,
                NccContent.Contacts.Columns.NAME.getName() + "=?", new String[]{name}, null);
        try {
            assertTrue(name, c.moveToFirst());
            return c.getInt(NccContent.Contacts.Columns.USED.getIndex());
        } finally {
            c.close();
        }
    }

    /** Whether an audit record the server received, opened with the server key, names the action. */
    private boolean audited(String action) throws Exception {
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
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.dbx_token_prompt)));
        answerPortal(main, allow);
    }

    /** Taps the contact picker's row that shows the name. */
    private static void tapContact(Activity pick, String name) {
        View v = AppHost.find(pick.getWindow().getDecorView(), name);
        assertNotNull("nothing shows " + name, v);
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        v.performClick();
    }
}
