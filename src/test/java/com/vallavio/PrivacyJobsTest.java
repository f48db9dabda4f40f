/*
 * Tests the folder and file privacy actions end to end: make private, remove privacy, re-apply
 * policy, share securely, change identity, and one-file privacy. Each test puts plain files into
 * host.dropbox, picks the action from a row's long-press or swipe menu, confirms it, then checks
 * the toast, the sorted names on disk, the file contents and the row's badge. A private folder
 * gains a readme, a .nCryptedBox file, and .zip files in place of its plain ones.
 * whileServiceWaits holds a lock the folder service's worker needs, so a test can look at or press
 * the progress screen while the service is blocked mid-operation.
 */
package com.vallavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallavio.dao.DaoFolderOperation;
import com.vallavio.storage.KeyStorage;
import com.vallavio.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PrivacyJobsTest extends JobTest {
    /**
     * Used both as the folder's recovery key id and as the zip's recipient key, so the folder and
     * the file belong to an owner for whom the signed-in account has no identity.
     */
    private static final String BOB_KEY = "{0B0B0B0B-0000-4000-8000-000000000000}";

    @Test
    public void makePrivateEncryptsEveryFileAndShowsTheBadge() throws Exception {
        put("Docs/a.txt", "hello");
        put("Docs/b.txt", "world");
        put("Docs/Deep/c.txt", "below");
        MainActivity main = linked("ann@example.com");
        longPress(main, "Docs");
        assertEquals(Arrays.asList("Make private", "Re-apply policy", "Share securely", "Change identity"), items());
        choose(main, "Make private");
        // Three files of five bytes each give the "3 files (15 bytes)" the confirmation reports,
        // counting the nested Deep folder too.
        assertTrue(dialogText(), dialogText().contains("This folder holds 3 files (15 bytes). Change its policy?"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Make private operation  finished successfully ", toast());
        // Names are sorted, so the readme (leading "-") and .nCryptedBox come before Deep and the
        // zipped files.
        assertEquals(Arrays.asList("- vallaVio Readme -.htm", ".nCryptedBox", "Deep", "a.txt.zip", "b.txt.zip"), files("Docs"));
        assertEquals(Arrays.asList("c.txt.zip"), files("Docs/Deep"));
        assertFalse(read("Docs/a.txt.zip").contains("hello"));
        assertTrue(badge(main, "Docs"));
    }

    @Test
    public void removePrivacyDecryptsEveryFile() throws Exception {
        put("Docs/a.txt", "hello");
        MainActivity main = linked("ann@example.com");
        run(main, "Docs", "Make private");
        longPress(main, "Docs");
        assertEquals(Arrays.asList("Remove privacy", "Re-apply policy", "Share securely", "Change identity"), items());
        choose(main, "Remove privacy");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Remove privacy operation  finished successfully ", toast());
        assertEquals(Arrays.asList("a.txt"), files("Docs"));
        assertEquals("hello", read("Docs/a.txt"));
        assertFalse(badge(main, "Docs"));
    }

    @Test
    public void reApplyInASubFolderEncryptsFilesAddedSinceWithTheInheritedPolicy() throws Exception {
        put("Docs/a.txt", "hello");
        // Sub exists but is empty when Docs is made private; c.txt is added afterwards, so only
        // re-apply on Sub can encrypt it.
        new File(host.dropbox, "Docs/Sub").mkdirs();
        MainActivity main = linked("ann@example.com");
        run(main, "Docs", "Make private");
        put("Docs/Sub/c.txt", "added");
        tap(main, "Docs");
        longPress(main, "Sub");
        // A sub-folder of a private folder offers only Re-apply policy.
        assertEquals(Arrays.asList("Re-apply policy"), items());
        choose(main, "Re-apply policy");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Re-apply policy operation  finished successfully ", toast());
        assertEquals(Arrays.asList("c.txt.zip"), files("Docs/Sub"));
    }

    @Test
    public void shareSecurelySendsAKeyAndMakesTheFolderPrivate() throws Exception {
        put("Docs/a.txt", "hello");
        MainActivity main = linked("ann@example.com");
        run(main, "Docs", "Share securely");
        assertEquals("Share securely operation  finished successfully ", toast());
        assertEquals(Arrays.asList("- vallaVio Readme -.htm", ".nCryptedBox", "a.txt.zip"), files("Docs"));
        // (?s) lets .* cross line breaks, so the match finds a folderid element whose value starts
        // with a brace anywhere in the file.
        assertTrue(read("Docs/.nCryptedBox"), read("Docs/.nCryptedBox").matches("(?s).*<folderid>\\{.*"));
        longPress(main, "Docs");
        // Once shared, the folder's menu no longer offers Share securely.
        assertEquals(Arrays.asList("Remove privacy", "Re-apply policy", "Change identity"), items());
    }

    @Test
    public void changeIdentityGivesTheFolderToTheCompanyIdentity() throws Exception {
        put("Docs/a.txt", "hello");
        host.server.addOrganization("example.com", 1);
        MainActivity main = linked("ann@example.com");
        // Joining after linking and then resuming main makes the organization identity appear
        // among the choices.
        host.server.joinOrganization("ann@example.com", 1);
        host.resume(main);
        longPress(main, "Docs");
        choose(main, "Change identity");
        choose(main, "ann@example.com (example.com)(example.com)");
        assertTrue(dialogText(), dialogText().contains("Assign the folder \"Docs\" to the identity ann@example.com (example.com)?"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Two positive presses: one answers the assignment question and one answers the
        // confirmation that follows.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Change identity operation  finished successfully ", toast());
        assertEquals(Arrays.asList("- vallaVio Readme -.htm", ".nCryptedBox", "a.txt.zip"), files("Docs"));
        assertTrue(read("Docs/.nCryptedBox").contains("<organization-friendly-name>example.com</"));
        assertTrue(row(main, "Docs").findViewById(R.id.adapter_item_file_list_identity_work).isShown());
    }

    @Test
    public void applyAndRemovePrivacyOfOneFileAsksBeforeOverwriting() throws Exception {
        // An existing notes.zip makes encrypting notes ask before replacing it.
        put("notes", "hello");
        put("notes.zip", "old");
        MainActivity main = linked("ann@example.com");
        tapButton(main, "notes", R.id.folder_policy_image_view);
        assertEquals(Arrays.asList("Make file private"), items());
        choose(main, "Make file private");
        assertTrue(dialogText(), dialogText().contains("A file with this name already exists. Replace it?"));
        // The screen shows the service's progress before the file is replaced, as on a device.
        whileServiceWaits(DaoFolderOperation.getInstance(), null, () -> press(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Make file private operation  finished successfully ", toast());
        assertEquals(Arrays.asList("notes.zip"), files(""));
        assertFalse(read("notes.zip").equals("old"));
        tapButton(main, "notes.zip", R.id.folder_policy_image_view);
        whileServiceWaits(DaoFolderOperation.getInstance(), null, () -> choose(main, "Remove file privacy"));
        assertEquals("Remove file privacy operation  finished successfully ", toast());
        assertEquals(Arrays.asList("notes"), files(""));
        assertEquals("hello", read("notes"));
    }

    @Test
    public void aSharedSubFolderIsLeftPlainOnNoAndIncludedOnYes() throws Exception {
        put("Docs/a.txt", "hello");
        File team = Files.createTempDirectory("team").toFile();
        Files.write(new File(team, "b.txt").toPath(), "shared".getBytes("UTF-8"));
        // A symbolic link to a folder outside host.dropbox shows up in Docs as the shared
        // sub-folder Team.
        Files.createSymbolicLink(new File(host.dropbox, "Docs/Team").toPath(), team.toPath());
        MainActivity main = linked("ann@example.com");
        run(main, "Docs", "Make private");
        assertEquals("Warning\nMake private will also change the shared sub-folder Team. Continue?"
                + "\nApply to all and don't ask again\nCancel\nNo\nYes", dialogText());
        // The neutral button is No here, so Team stays plain while the rest of Docs is made
        // private.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Make private operation  finished successfully ", toast());
        assertEquals(Arrays.asList("- vallaVio Readme -.htm", ".nCryptedBox", "Team", "a.txt.zip"), files("Docs"));
        assertEquals("shared", read("Docs/Team/b.txt"));
        tap(main, "Docs");
        ImageView icon = row(main, "Team").findViewById(R.id.adapter_item_file_list_file_icon_image_view);
        // The plain shared folder's row shows the ic_folder_shared icon.
        assertEquals(R.drawable.ic_folder_shared, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(main, R.id.action_bar_home);
        run(main, "Docs", "Re-apply policy");
        assertTrue(dialogText(), dialogText().contains("Re-apply policy will also change the shared sub-folder Team."));
        // Yes this time includes Team, so its file is encrypted as well.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Re-apply policy operation  finished successfully ", toast());
        assertEquals(Arrays.asList("b.txt.zip"), files("Docs/Team"));
        assertFalse(read("Docs/Team/b.txt.zip").contains("shared"));
    }

    @Test
    public void cancelStopsTheOperation() throws Exception {
        // The negative button of the progress dialog cancels the operation while the service is
        // blocked, so a.txt is still plain.
        makePrivatePressing(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Make private operation  canceled", toast());
        assertTrue(files("Docs").contains("a.txt"));
    }

    @Test
    public void runInBackgroundGoesOnUnderANotification() throws Exception {
        // The positive button of the progress dialog lets the work go on under a notification
        // titled with the action and showing the folder path.
        MainActivity main = makePrivatePressing(AlertDialog.BUTTON_POSITIVE);
        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Make private", shadowOf(notification).getContentTitle());
        assertEquals("/Docs", shadowOf(notification).getContentText());
        assertEquals("Make private operation  finished successfully ", toast());
        assertTrue(files("Docs").contains("a.txt.zip"));
    }

    @Test
    public void onlyTheOwnerMayChangeAPolicy() throws Exception {
        // The .nCryptedBox names another owner, so the signed-in account may not change the
        // folder's policy.
        put("Docs/.nCryptedBox", "<ncryptedbox><configuration><folder><ownerid>bob@example.com</ownerid>"
                + "<recoverykeyid>" + BOB_KEY + "</recoverykeyid><targetkeyid/></folder></configuration></ncryptedbox>");
        // A zip whose comment lists only BOB_KEY as recipient; its row shows as b.txt.
        File zip = new File(host.dropbox, "b.txt.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.setComment("<zipcipher ver=\"1\"><rc rcid=\"" + BOB_KEY + "\"><r><rk>" + BOB_KEY + "</rk><rb>x</rb></r></rc></zipcipher>");
        out.putNextEntry(new ZipEntry("b.txt"));
        out.write("sealed".getBytes("UTF-8"));
        out.close();
        MainActivity main = linked("ann@example.com");
        longPress(main, "Docs");
        choose(main, "Remove privacy");
        assertEquals("Error\nThe policy of this folder can't be changed: you have no identity of its owner.\nOK", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        tapButton(main, "b.txt", R.id.folder_policy_image_view);
        choose(main, "Remove file privacy");
        assertEquals("Error\nOnly the owner can remove the privacy of this file.\nOK", dialogText());
    }

    @Test
    public void aSecureShareWithoutTheServerFailsAndLeavesTheFilesAlone() throws Exception {
        put("Docs/a.txt", "hello");
        MainActivity main = linked("ann@example.com");
        // The server is stopped after linking, so Share securely fails before any file is touched.
        host.server.stop();
        run(main, "Docs", "Share securely");
        assertEquals("Share securely operation  failed, connection problem", toast());
        assertEquals(Arrays.asList("a.txt"), files("Docs"));
    }

    private String read(String path) throws Exception {
        return read(new File(host.dropbox, path));
    }

    private List<String> files(String folder) {
        // Names are sorted so the expected lists in the tests can be compared in a fixed order.
        String[] names = new File(host.dropbox, folder).list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static boolean badge(MainActivity main, String name) {
        // A row carries the badge exactly when its security-level view is shown.
        return row(main, name).findViewById(R.id.adapter_item_file_list_security_level).isShown();
    }

    /** Runs a folder policy action from the long-press menu and confirms it. */
    private void run(MainActivity main, String folder, String action) {
        // Long-presses the folder, picks the action and confirms with the positive button, which
        // starts the operation.
        longPress(main, folder);
        choose(main, action);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The list on the dialog that shows last. */
    private static ListView dialogList() {
        // Walks the latest dialog's views breadth-first and returns the first ListView; a dialog
        // with none fails the test.
        List<View> views = new ArrayList<View>();
        views.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ListView) {
                return (ListView) view;
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        throw new AssertionError("no list shows");
    }

    private static List<String> items() {
        ListView list = dialogList();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Uses each adapter item's string value, which for these menus is the entry's label.
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    /** Makes Docs private and presses a button of the progress dialog while the service is at work. */
    private MainActivity makePrivatePressing(int button) throws Exception {
        put("Docs/a.txt", "hello");
        MainActivity main = linked("ann@example.com");
        longPress(main, "Docs");
        choose(main, "Make private");
        // Holds KeyStorage's instance as the lock. While the service is blocked on it, the given
        // button of the progress dialog is clicked, after the positive confirmation has started
        // the service.
        whileServiceWaits(KeyStorage.getInstance(),
                () -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick(),
                () -> press(AlertDialog.BUTTON_POSITIVE));
        return main;
    }

    /**
     * Does the step that starts the folder service. While the service waits for the lock, the
     * screen catches up with what the service sent, and then the user's next step (if any) runs.
     */
    private void whileServiceWaits(final Object lock, final Runnable next, Runnable step) throws Exception {
        // The latch makes sure the user thread holds the lock before step runs, so the service's
        // worker must block on it.
        final CountDownLatch held = new CountDownLatch(1);
        final Handler main = new Handler(Looper.getMainLooper());
        Thread user = new Thread(() -> {
            synchronized (lock) {
                held.countDown();
                // Polls every 10 ms for up to 20 seconds for the worker to block on the lock;
                // after that deadline it carries on regardless.
                long end = System.currentTimeMillis() + 20000;
                while (!waitsFor(lock) && System.currentTimeMillis() < end) {
                    AppHost.sleep(10);
                }
                main.post(() -> {
                    if (next != null) {
                        next.run();
                    }
                });
                // Until what the step set going on the screen (a click, a broadcast) has run too.
                do {
                    CountDownLatch ran = new CountDownLatch(1);
                    main.post(ran::countDown);
                    try {
                        ran.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                } while (!Looper.getMainLooper().getQueue().isIdle());
            }
        });
        // The lock is released when the user thread leaves its synchronized block, so the service
        // resumes only after next and the screen's pending work have run; join waits for that.
        user.start();
        held.await();
        step.run();
        user.join();
    }

    /** Whether the service's worker thread waits for the given lock. */
    private static boolean waitsFor(Object lock) {
        // Checks a dump of all threads for the folder service's worker whose blocking lock has the
        // same identity hash as the given object.
        for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            if (thread.getThreadName().equals("IntentService[FolderPolicyService]") && thread.getLockInfo() != null
                    && thread.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock)) {
                return true;
            }
        }
        return false;
    }
}
