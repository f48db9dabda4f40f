/*
 * Drives DecryptFileActivity with encrypted zips the way another app hands them over, using the
 * Robolectric-hosted app and test server that the inherited host provides. Most tests first build
 * a real encrypted zip by linking an account and copying a plain file into a new private Dropbox
 * folder. That zip is then copied out of Dropbox, as a file saved from a mail would be. The tests
 * then check the choice screen, the open path (a view intent to another app) and the save path
 * (ChooseSaveLocActivity, whose result is handed back by hand). They also check the gates in front
 * of decryption: PIN lock, unlinked device, missing key, and company sign-in and policy.
 */
package com.vallavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import com.vallavio.model.Policy;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.CentralizedPinActivity;
import com.vallavio.ui.activity.ChooseSaveLocActivity;
import com.vallavio.ui.activity.DecryptFileActivity;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.FileUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** Encrypted files that other apps hand to DecryptFileActivity: open them, save them into Dropbox. */
public class ExternalFileJobsTest extends JobTest {
    /**
     * Set by encryptedZip(), so a test that needs the main screen after building the zip must call
     * encryptedZip() first.
     */
    private MainActivity mMain;

    @Test
    public void opensAnEncryptedAttachmentInAViewerApp() throws Exception {
        Uri attachment = Uri.parse("content://com.example.mail.attachments/1/a.txt.zip");
        // The activity is launched with a content: URI, so the resolver must serve the zip's bytes
        // for it; without this registration there is nothing to read.
        shadowOf(host.app().getContentResolver()).registerInputStream(attachment, new FileInputStream(encryptedZip()));
        // Registered before the open button is clicked, so the view intent for the decrypted file
        // has an activity to resolve to.
        installViewer();
        DecryptFileActivity decrypt = host.launch(DecryptFileActivity.class, new Intent(Intent.ACTION_VIEW, attachment));
        assertTrue(AppHost.texts(decrypt).contains("What do you want to do with this file?"));
        click(decrypt, R.id.open_file_button);
        // The open path leaves its result as the next started activity, a view intent whose data
        // is a file path to the decrypted plaintext.
        Intent view = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The type is text/plain although the attachment's name ends in .zip.
        assertEquals("text/plain", view.getType());
        assertEquals("hello", read(new File(view.getData().getPath())));
        assertTrue(decrypt.isFinishing());
    }

    @Test
    public void savesTheFileIntoAPrivateDropboxFolder() throws Exception {
        // The returned zip lies outside Dropbox, so saving it is a real upload rather than a move
        // inside the folder.
        DecryptFileActivity decrypt = open(encryptedZip());
        click(decrypt, R.id.save_file_button);
        Activity choose = host.next();
        assertEquals(ChooseSaveLocActivity.class, choose.getClass());
        // Walks Dropbox, then the Vault folder that encryptedZip() created, then confirms; a
        // naming dialog follows.
        choose(choose, "Dropbox");
        choose(choose, "Vault");
        click(choose, "Select");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.file_name_editbox)).setText("b.txt");
        press(AlertDialog.BUTTON_POSITIVE);
        // The upload and its toast come only after ChooseSaveLocActivity's result is delivered to
        // the waiting DecryptFileActivity.
        host.returnResult(choose, decrypt);
        assertEquals("File uploaded.", toast());
        assertTrue(decrypt.isFinishing());
        // plain() decrypts with the device's keys, so this proves the saved file is encrypted and
        // holds the attachment's text.
        assertEquals("hello", plain(new File(host.dropbox, "Vault/b.txt.zip")));
    }

    @Test
    public void aSharedFileReplacesAnOfflineFileOfTheSameType() throws Exception {
        // Called for its side effects: it links the account, creates Vault/a.txt.zip and sets
        // mMain; the returned zip is not needed.
        encryptedZip();
        tap(mMain, "Vault");
        longPress(mMain, "a.txt");
        choose(mMain, "Make available offline");
        press(AlertDialog.BUTTON_POSITIVE);
        DecryptFileActivity save = shareOverOfflineFile("a.txt");
        assertEquals("File uploaded.", toast());
        assertTrue(save.isFinishing());
        // Both the Dropbox file and the offline copy must carry the shared text.
        assertEquals("new text", plain(new File(host.dropbox, "Vault/a.txt.zip")));
        assertEquals("new text", plain(FileUtil.getFavoriteFile(host.app(), "/Vault/a.txt.zip", "dropbox")));
    }

    @Test
    public void aSharedFileReplacesACompanyOfflineFileAfterSigningInAgain() throws Exception {
        // Sets up a company identity through SettingsJobsTest; the screen returned by
        // chooseIdentity is closed so the main screen is in front again.
        MainActivity main = SettingsJobsTest.member(this);
        SettingsJobsTest.chooseIdentity(this, main).finish();
        copyIntoNewPrivateFolder(main, "a.txt", "Work");
        tap(main, "Work");
        longPress(main, "a.txt");
        choose(main, "Make available offline");
        press(AlertDialog.BUTTON_POSITIVE);
        // The company's identity works a second without the service; the device is offline longer.
        host.server.setOfflineTimeout(7, 1);
        // After the resume, 1100 ms passes, 100 ms more than the one second the identity may work
        // without the service.
        host.resume(main);
        AppHost.sleep(1100);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Going home while offline and past the timeout makes the app find the identity disabled.
        click(main, R.id.action_bar_home);
        assertTrue(dialogText(), dialogText().contains("The identity \"ann@example.com (acme.example)\" has been disabled."));
        press(AlertDialog.BUTTON_POSITIVE);
        // Back online, the identity stays disabled, so the later save must ask to sign in again
        // before uploading.
        shadowOf(cm).setActiveNetworkInfo(network);

        shareOverOfflineFile("a.txt");
        assertTrue(dialogText(), dialogText().contains("acme.example asks you to sign in again to use the identity ann@example.com (acme.example)."));
        SettingsJobsTest.signInAgain(this);
        assertEquals("File uploaded.", toast());
        assertEquals("new text", plain(new File(host.dropbox, "Work/a.txt.zip")));
    }

    /** Shares "new text" in from another app and saves it over the offline file of that name; returns the save screen. */
    private DecryptFileActivity shareOverOfflineFile(String name) throws Exception {
        // A plain, unencrypted file in a fresh temporary directory; it arrives by ACTION_SEND with
        // EXTRA_STREAM, not by the ACTION_VIEW that open() uses.
        File notes = new File(Files.createTempDirectory("share").toFile(), "notes.txt");
        Files.write(notes.toPath(), "new text".getBytes());
        DecryptFileActivity save = host.launch(DecryptFileActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes)));
        click(save, R.id.save_file_button);
        Activity choose = host.next();
        // Picking a name that already exists among the offline files brings up the replace prompt
        // that the next line checks.
        choose(choose, "Offline files");
        choose(choose, name);
        assertTrue(dialogText().contains("The offline file " + name + " already exists. Replace it?"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The result goes back to the save screen only after the replace is confirmed.
        host.returnResult(choose, save);
        return save;
    }

    @Test
    public void opensOnlyPastThePinLock() throws Exception {
        put("a.txt", "hello");
        MainActivity main = pinOn("ann@example.com", "1234");
        copyIntoNewPrivateFolder(main, "a.txt", "Vault");
        File zip = mailed(new File(host.dropbox, "Vault/a.txt.zip"));
        // The user was in the mail app for 11 seconds.
        LocalStorage.getInstance().setPinTime(System.currentTimeMillis() - 11000);
        DecryptFileActivity decrypt = open(zip);
        // The PIN lock starts on top of DecryptFileActivity, and the choice text stays hidden
        // until the lock returns.
        CentralizedPinActivity lock = (CentralizedPinActivity) host.next();
        assertFalse(AppHost.texts(decrypt).contains("What do you want to do with this file?"));
        typePin(lock, "1111");
        assertEquals("Incorrect PIN.", toast());
        // A wrong PIN leaves the lock open so the user can try again.
        assertFalse(lock.isFinishing());
        typePin(lock, "1234");
        host.returnResult(lock, decrypt);
        assertTrue(AppHost.texts(decrypt).contains("What do you want to do with this file?"));
        // Once unlocked, the plaintext lies in the external cache under the inner name a.txt.
        assertEquals("hello", read(new File(decrypt.getExternalCacheDir(), "a.txt")));
    }

    @Test
    public void opensWithoutAConnection() throws Exception {
        File zip = encryptedZip();
        // The server is stopped only after the zip is made, so decryption must rely on keys
        // already on the device.
        host.server.stop();
        assertTrue(AppHost.texts(open(zip)).contains("What do you want to do with this file?"));
    }

    @Test
    public void refusesOnUnlinkedDevicesAndPlainFilesAndOffersToRequestAMissingKey() throws Exception {
        File plain = new File(Files.createTempDirectory("mail").toFile(), "plain.txt");
        Files.write(plain.toPath(), "hello".getBytes());
        // No account is linked yet, so even a plain file is refused for the missing link before
        // its content is looked at.
        open(plain);
        assertTrue(dialogText().contains("This device is not linked to your account."));

        put("Team/a.txt", "hello");
        MainActivity bob = linked("bob@example.com");
        longPress(bob, "Team");
        choose(bob, "Share securely");
        press(AlertDialog.BUTTON_POSITIVE);
        // Sharing runs in the background; the test waits until a toast reports it finished.
        until(() -> String.valueOf(toast()).contains("finished"));
        // Once a device is linked, the same plain file is refused for not being encrypted.
        open(plain);
        assertTrue(dialogText().contains("This file is not encrypted."));

        File zip = mailed(new File(host.dropbox, "Team/a.txt.zip"));
        signedIn("ann@example.com");
        // The zip comes from the folder shared by the other account, for which the account now
        // signed in holds no key.
        DecryptFileActivity decrypt = open(zip);
        assertTrue(dialogText().contains("You have no key for this file. Ask Ann Smith for access?"));
        // Accepting sends a key request and closes the activity instead of decrypting.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Access request sent.", toast());
        assertTrue(decrypt.isFinishing());
    }

    @Test
    public void aCompanyFileAsksToSignInAgainAndKeepsToTheSecureView() throws Exception {
        MainActivity main = SettingsJobsTest.member(this);
        SettingsJobsTest.chooseIdentity(this, main).finish();
        copyIntoNewPrivateFolder(main, "a.txt", "Work");
        File zip = mailed(new File(host.dropbox, "Work/a.txt.zip"));
        host.server.disableIdentity("ann@example.com", 7, "signed out", 105);
        DecryptFileActivity decrypt = open(zip);
        assertTrue(dialogText(), dialogText().contains("acme.example asks you to sign in again to use the identity ann@example.com (acme.example)."));
        SettingsJobsTest.signInAgain(this);
        assertTrue(AppHost.texts(decrypt).contains("What do you want to do with this file?"));

        // After sign-in works, a secure-view policy is set, so opening the same zip again is
        // refused by policy.
        host.server.setPolicy(7, Policy.TYPES.mobile.name(), "enforce-secure-view-mobile", "true");
        open(zip);
        assertTrue(dialogText(), dialogText().contains("The policy of acme.example allows this file only in the secure view."));
    }

    /**
     * Opens a file the way a viewer intent from another app would, with a file: URI.
     */
    private DecryptFileActivity open(File file) {
        return host.launch(DecryptFileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    /** An encrypted zip made by the app (a file copied into a new private folder), saved from a mail. */
    private File encryptedZip() throws Exception {
        put("a.txt", "hello");
        mMain = linked("ann@example.com");
        copyIntoNewPrivateFolder(mMain, "a.txt", "Vault");
        // Clears the toasts the copy raised, so they are not left for the test's later toast
        // checks.
        ShadowToast.reset();
        return mailed(new File(host.dropbox, "Vault/a.txt.zip"));
    }

    private static File mailed(File file) throws Exception {
        // A fresh temporary directory keeps the file name and avoids Files.copy failing on an
        // existing target; the Dropbox file stays untouched.
        File copy = new File(Files.createTempDirectory("mail").toFile(), file.getName());
        Files.copy(file.toPath(), copy.toPath());
        return copy;
    }

    /** The content of a file encrypted in Dropbox, decrypted with the keys of the device. */
    private static String plain(File zip) throws Exception {
        // decryptFile writes into a new temporary directory and returns the output path, which is
        // then read.
        return read(new File(NccClientAndroid.decryptFile(zip.getPath(), Files.createTempDirectory("out").toString())));
    }

    /** Another app on the device that views any file. */
    private void installViewer() throws Exception {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        ShadowPackageManager pm = shadowOf(host.app().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("*/*");
        pm.addIntentFilterForActivity(viewer, filter);
    }
}
