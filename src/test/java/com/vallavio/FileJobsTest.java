/*
 * Tests MainActivity's file list against a Dropbox folder on disk (host.dropbox) and a test
 * server: opening and mailing files, deleting, copying, offline files, new folders, and encrypted,
 * high-sensitivity and shared folders. Many actions sit behind a row's swipe-revealed buttons.
 * action() reaches them by dispatching a synthetic left swipe to the list and then clicking a
 * button. copy() builds on action() to drive the folder-picker dialog. Dialog checks read
 * Robolectric's latest dialog and return null once it is dismissed, so a missing prompt shows up
 * as a failed equality.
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
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.storage.KeyStorage;
import com.vallavio.ui.activity.LoginActivity;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.FileUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

public class FileJobsTest extends JobTest {

    @Test
    public void tappingAPlainFileOpensItsDownloadedCopyAndAuditsTheOpen() throws Exception {
        put("/notes.txt", "plain notes");
        put("/empty.txt", "");
        MainActivity main = linked("ann@example.com");
        // The upload count before the tap; opening must add exactly one upload, the audit of the
        // open.
        int sent = host.server.getUploads().size();
        tap(main, "notes.txt");
        Intent view = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("plain notes", read(view.getData()));
        assertEquals(sent + 1, host.server.getUploads().size());
        // The mail action asks first; confirming starts an ACTION_SEND whose stream is the
        // downloaded copy.
        action(main, "notes.txt", R.id.mail_image_view);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("plain notes", read((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)));
        tap(main, "empty.txt");
        view = shadowOf(host.app()).getNextStartedActivity();
        assertNotNull("empty.txt did not open", view);
        assertEquals("", read(view.getData()));
    }

    @Test
    public void deletingAFileRemovesItFromTheFolderAndTheList() throws Exception {
        File notes = put("/notes.txt", "plain notes");
        MainActivity main = linked("ann@example.com");
        action(main, "notes.txt", R.id.delete_image_view);
        assertEquals("Are you sure you want to delete this file?", message());
        // Cancelling must leave the file on disk; only the second, confirmed delete removes it.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(notes.exists());
        action(main, "notes.txt", R.id.delete_image_view);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(notes.exists());
        assertFalse(AppHost.texts(main).contains("notes.txt"));
    }

    @Test
    public void copyingIntoItsOwnFolderOrOpeningAFileGoneFromDropboxIsRefused() throws Exception {
        File notes = put("/notes.txt", "plain notes");
        MainActivity main = linked("ann@example.com");
        // With no folder picked, the picker stays at the top, the folder notes.txt already lives
        // in, so the copy is refused.
        copy(main, "notes.txt", null);
        assertEquals(main.getString(R.string.samefolder), toast());
        // The file is removed behind the app's back, so the tap finds it gone, shows a message,
        // drops the row and starts no activity.
        assertTrue(notes.delete());
        tap(main, "notes.txt");
        assertEquals(main.getString(R.string.cant_load_file), message());
        assertFalse(AppHost.texts(main).contains("notes.txt"));
        assertNull(shadowOf(host.app()).getNextStartedActivity());
    }

    @Test
    public void anOfflineFileIsKeptInStepAndRemovedAgain() throws Exception {
        File notes = put("/notes.txt", "version 1");
        MainActivity main = linked("ann@example.com");
        action(main, "notes.txt", R.id.swipe_not_favorite);
        assertEquals(main.getString(R.string.make_fav_prompt, "notes.txt"), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.make_fav_success, "notes.txt"), toast());
        // The offline copy lives apart from Dropbox; this is the file the later steps read and
        // edit.
        File local = FileUtil.getFavoriteFile(main, "/notes.txt", "dropbox");
        assertEquals("version 1", read(local));
        View star = ((View) row(main, "notes.txt").getParent()).findViewById(R.id.adapter_item_file_list_favorite_icon);
        assertEquals(View.VISIBLE, star.getVisibility());

        put("/notes.txt", "version 2");
        // A refresh must pull the changed Dropbox content into the offline copy.
        menu(main, R.id.activity_main_menu_refresh);
        assertEquals("version 2", read(local));

        // a change saved to the offline copy whose upload did not go through
        Files.write(local.toPath(), "edited offline".getBytes(StandardCharsets.UTF_8));
        CloudFile file = CloudFileService.from(main).findFileByPath("/notes.txt");
        file.setLocalRevision(CloudFile.NEED_UPLOAD);
        CloudFileService.from(main).save(file);
        host.resume(main);
        assertEquals("edited offline", read(notes));

        longPress(main, "notes.txt");
        choose(main, main.getString(R.string.context_menu_remove_fav));
        assertEquals(main.getString(R.string.remove_fav_prompt, "notes.txt"), message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Removing the offline mark deletes the local copy and hides the star (INVISIBLE, not
        // GONE).
        assertFalse(local.exists());
        star = ((View) row(main, "notes.txt").getParent()).findViewById(R.id.adapter_item_file_list_favorite_icon);
        assertEquals(View.INVISIBLE, star.getVisibility());
    }

    @Test
    public void newFolderIsCreatedAndOpenedAndAPrivateOneGetsItsPolicy() throws Exception {
        MainActivity main = linked("ann@example.com");
        newFolder(main, "Plain", false);
        assertEquals(main.getString(R.string.folder_created), toast());
        assertTrue(new File(host.dropbox, "Plain").isDirectory());
        assertTrue(AppHost.texts(main).contains("Plain"));
        assertFalse(new File(host.dropbox, "Plain/.nCryptedBox").exists());
        // Creating a folder opens it, so the test goes back to the top before creating the next
        // one.
        back(main);
        newFolder(main, "Private", true);
        assertTrue(new File(host.dropbox, "Private/.nCryptedBox").isFile());
        back(main);
        // A second folder with an existing name is refused with a message instead of a toast.
        newFolder(main, "Plain", false);
        assertEquals(main.getString(R.string.dlg_folder_already_exists), message());
    }

    @Test
    public void copyingAFileCopiesItOrReEncryptsItForAPrivateFolder() throws Exception {
        put("/notes.txt", "plain notes");
        MainActivity main = linked("ann@example.com");
        newFolder(main, "Plain", false);
        back(main);
        newFolder(main, "Private", true);
        back(main);
        copy(main, "notes.txt", "Plain");
        assertEquals(main.getString(R.string.filecopysuccess), toast());
        assertEquals("plain notes", read(new File(host.dropbox, "Plain/notes.txt")));
        // Copying into the private folder re-encrypts the file as notes.txt.zip and reports an
        // upload, not a copy.
        copy(main, "notes.txt", "Private");
        assertEquals(main.getString(R.string.fileuploaded), toast());
        String box = read(new File(host.dropbox, "Private/.nCryptedBox"));
        // (?s) lets .* cross line breaks, so this keeps only the text between the recoverykeyid
        // tags; if the tag were missing, the whole box would remain and the check below would
        // fail.
        String recoveryKey = box.replaceAll("(?s).*<recoverykeyid>(.*?)</recoverykeyid>.*", "$1");
        try (ZipFile zip = new ZipFile(new File(host.dropbox, "Private/notes.txt.zip"))) {
            assertTrue(zip.getComment().contains("<rk>" + recoveryKey + "</rk>"));
        }
        // The source changes and is copied again to the plain folder, where the existing notes.txt
        // triggers the overwrite prompt.
        put("/notes.txt", "new notes");
        copy(main, "notes.txt", "Plain");
        assertEquals(main.getString(R.string.file_overwrite_prompt), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("new notes", read(new File(host.dropbox, "Plain/notes.txt")));
    }

    @Test
    public void theCopyDialogOpensInTheFilesFolderAndStillListsAfterAPause() throws Exception {
        put("/Docs/notes.txt", "plain notes");
        put("/Docs/Sub/old.txt", "old notes");
        MainActivity main = linked("ann@example.com");
        tap(main, "Docs");
        action(main, "notes.txt", R.id.upload_image_view);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The picker opens in the file's own folder Docs and lists its subfolder Sub.
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("Docs", "Sub")));
        // A pause and resume while the picker is open must not break it: choosing Sub afterwards
        // still lists old.txt with the spinner stopped.
        host.resume(main); // the screen went off and on
        choose(main, "Sub");
        assertFalse(dialog.findViewById(R.id.dlg_select_progressBar).isShown());
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("old.txt"));
        dialog.findViewById(R.id.dlg_select_select).performClick();
        host.idle();
        assertEquals("plain notes", read(new File(host.dropbox, "Docs/Sub/notes.txt")));
    }

    @Test
    public void aFolderTheCopyDialogCannotMakeStopsItsSpinnerWithAMessage() throws Exception {
        put("/notes.txt", "plain notes");
        MainActivity main = linked("ann@example.com");
        action(main, "notes.txt", R.id.upload_image_view);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The network is removed before the new-folder button, so creating the folder fails and
        // the spinner must still stop.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dialog.findViewById(R.id.dlg_select_new_folder).performClick();
        host.idle();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_folder_name_edit)).setText("Plain");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.no_internet), toast());
        assertFalse(dialog.findViewById(R.id.dlg_select_progressBar).isShown());
    }

    @Test
    public void anEncryptedFileOpensAndIsMailedDecrypted() throws Exception {
        put("/notes.txt", "secret notes");
        MainActivity main = linked("ann@example.com");
        newFolder(main, "Private", true);
        back(main);
        copy(main, "notes.txt", "Private");
        tap(main, "Private");
        tap(main, "notes.txt");
        Intent view = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("secret notes", read(view.getData()));
        action(main, "notes.txt", R.id.mail_image_view);
        // Mailing an encrypted file warns that the attachment leaves unprotected; the mailed
        // stream is the decrypted text.
        assertEquals("This email attachment will not be protected. Do you want to continue?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("secret notes", read((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void aFileWhoseCommentNamesNoIdentityOpens() throws Exception {
        MainActivity main = linked("ann@example.com");
        // Encrypted for her recovery key by a client that writes no owner or author into the comment.
        NccKey key = KeyStorage.getInstance().getKey(IdentityService.from(main).getPersonalIdentity().getRecoveryKeyId());
        File plain = new File(Files.createTempDirectory("other").toFile(), "notes.txt");
        Files.write(plain.toPath(), "desk notes".getBytes(StandardCharsets.UTF_8));
        // The comment carries only the recovery key's ID and the password "pass" RSA-encrypted
        // with that key; the same password encrypts the file.
        NccClientAndroid.encryptFile(plain.getPath(), new File(host.dropbox, "notes.txt.zip").getPath(),
                "<zipcipher ver=\"1\"><rc rcid=\"{6BFC2936-E7C0-470A-8254-A20DD1CE0289}\"><r><rk>" + key.ID
                        + "</rk><rb><![CDATA[" + NccClientAndroid.encryptRSA(key.value, "pass") + "]]></rb></r></rc></zipcipher>",
                "pass", false, false);
        // The zip was written straight to disk, so the list must be refreshed before it shows.
        menu(main, R.id.activity_main_menu_refresh);
        tap(main, "notes.txt");
        assertEquals("desk notes", read(shadowOf(host.app()).getNextStartedActivity().getData()));
    }

    @Test
    public void aTopSensitivityFileAsksForTheLoginFirst() throws Exception {
        put("/notes.txt", "top secret");
        MainActivity main = linked("ann@example.com");
        newFolder(main, "Top", true);
        // the app offers no sensitivity choice; another client's setting is written this way
        File box = new File(host.dropbox, "Top/.nCryptedBox");
        // The tag is inserted just before the closing folder element, so the rest of the box stays
        // as the app wrote it.
        put("/Top/.nCryptedBox", read(box).replace("</folder>",
                "<tags><t><n>sensitivity</n><v><int>4</int></v></t></tags></folder>"));
        back(main);
        copy(main, "notes.txt", "Top");
        tap(main, "Top");
        tap(main, "notes.txt");
        // Opening such a file first shows the login dialog; a wrong password gives a message, and
        // the file opens only after a second tap with PASSWORD.
        assertEquals(main.getString(R.string.login_to_ncloud), dialogTitle());
        verify("wrong-pass");
        assertEquals(main.getString(R.string.login_pass_incorrect), message());
        tap(main, "notes.txt");
        verify(PASSWORD);
        Intent view = shadowOf(host.app()).getNextStartedActivity();
        assertEquals("top secret", read(view.getData()));
    }

    @Test
    public void aSharedFolderFileOpensWithTheFetchedKeyAndOtherAccountsMayOnlyRequestIt() throws Exception {
        put("/notes.txt", "team notes");
        MainActivity main = linked("ann@example.com");
        newFolder(main, "Private", true);
        back(main);
        newFolder(main, "Team", false);
        back(main);
        longPress(main, "Team");
        choose(main, main.getString(R.string.dlg_share_securely));
        // Sharing runs in the background; the test waits for the toast that starts with the share
        // label.
        until(() -> String.valueOf(toast()).startsWith(main.getString(R.string.dlg_share_securely)));
        copy(main, "notes.txt", "Team");
        copy(main, "notes.txt", "Private");
        tap(main, "Team");
        tap(main, "notes.txt");
        assertEquals("team notes", read(shadowOf(host.app()).getNextStartedActivity().getData()));

        // Unlinking in settings ends on the login screen, so the second account is linked on a
        // fresh device state.
        menu(main, R.id.activity_main_menu_settings);
        Activity settings = host.next();
        click(settings, R.id.settings_unlink);
        until(settings::isFinishing);
        host.returnResult(settings, main);
        assertEquals(LoginActivity.class, host.next().getClass());
        MainActivity bob = linked("bob@example.com");
        tap(bob, "Team");
        tap(bob, "notes.txt");
        // The second account has no key for the shared folder's file, so it is offered a request
        // to the owner.
        assertEquals(bob.getString(R.string.key_request_key, "Ann Smith"), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(bob.getString(R.string.request_sent), toast());
        back(bob);
        tap(bob, "Private");
        tap(bob, "notes.txt");
        // In the private folder there is nothing to request, so the file is refused outright and
        // nothing is opened.
        assertEquals(bob.getString(R.string.error_forbidden), message());
        assertNull(shadowOf(host.app()).getNextStartedActivity());
    }

    // -- helpers

    private void verify(String password) {
        // Types the password into the latest dialog and confirms it; used for the login a
        // top-sensitivity file asks for.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dlg_password_edit_text)).setText(password);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog exists or it has been dismissed, so a closed dialog never matches an
        // expected title.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
    }

    private static String read(Uri uri) throws Exception {
        return read(new File(uri.getPath()));
    }

    /** The message of the dialog that shows. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog exists or it is no longer showing.
        return dialog != null && dialog.isShowing()
                ? String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()) : null;
    }

    private void back(MainActivity main) {
        main.onBackPressed();
        // Idles the looper so the navigation and list reload finish before the next step.
        host.idle();
    }

    /** Swipes the row open to the left (unless it is open) and clicks one of the actions behind it. */
    private void action(MainActivity main, String name, int button) {
        View front = row(main, name);
        // A translation of 0 means the row is closed; an already opened row is clicked without
        // swiping again.
        if (front.getTranslationX() == 0) {
            ListView list = (ListView) main.findViewById(android.R.id.list);
            // The swipe starts at 90% of the row's width, at the row's vertical centre, taken from
            // the parent's top because the front view sits inside it.
            float x = front.getWidth() * 0.9f, y = ((View) front.getParent()).getTop() + front.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Eight moves 10 ms apart each shift left by a tenth of x. With a width of 500, x is
            // 450, and the moves run 405, 360 and on down to 90.
            for (int i = 1; i <= 8; i++) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
            }
            // The finger lifts at x/10 (45 in that example) after 100 ms, enough travel for the
            // list to open the row.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x / 10, y, 0));
            host.idle();
            // A negative translation means the front view slid left and the buttons behind it are
            // exposed.
            assertTrue("row not opened", row(main, name).getTranslationX() < 0);
        }
        tapButton(main, name, button);
    }

    /** The row's upload action: picks the folder (null: stays at the top) and selects it. */
    private void copy(MainActivity main, String name, String folder) {
        // Opens the folder picker from the row's upload button.
        action(main, name, R.id.upload_image_view);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With a null folder the picker stays where it opened.
        if (folder != null) {
            choose(main, folder);
        }
        // Select copies into the folder shown; idling lets the copy, and any dialog or toast it
        // raises, complete.
        dialog.findViewById(R.id.dlg_select_select).performClick();
        host.idle();
    }
}
