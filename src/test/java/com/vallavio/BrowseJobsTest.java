/*
 * Exercises linking Dropbox and browsing it from the main screen: the list after linking, folder
 * navigation and refresh, a folder policy read from a .nCryptedBox file, search filtering, the
 * offline banner and the sliding menu. put writes files into the host's Dropbox folder before the
 * app reads them. Raw touch events simulate gestures, and the looper is idled so animations and
 * background loads finish. rows, title, icon and drawable read the rows on screen and the resource
 * ids their images came from.
 */
package com.vallavio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.android.AuthActivity;
import com.vallavio.model.FolderPolicy;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.DecryptFileActivity;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.SettingsFragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Link Dropbox, browse its folders, search, offline files. */
public class BrowseJobsTest extends JobTest {

    @Test
    public void linkShowsTheDropboxRootAndStoresTheAccount() throws Exception {
        put("Docs/a.txt");
        put("notes.txt");
        MainActivity main = signedIn("ann@example.com");
        click(main, R.id.activity_main_button_link);
        // Linking first shows a prompt about the pro version; the negative button declines it and
        // goes on to the Dropbox authorization screen.
        assertTrue(dialogText().contains(main.getString(R.string.install_ncc_pro_msg)));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(AuthActivity.class, host.next().getClass());
        // Coming back from AuthActivity is what makes the main screen load the root.
        host.resume(main);
        assertEquals(asList("Docs", "notes.txt"), rows(main));
        assertEquals("Vaultbox", title(main));
        assertFalse(main.findViewById(R.id.activity_main_button_link).isShown());
        LocalStorage storage = LocalStorage.getInstance();
        // Polls up to 100 times at 20 ms, two seconds in all, for the display name to appear.
        for (int i = 0; i < 100 && storage.getDropboxDisplayName() == null; i++) {
            AppHost.sleep(20); // the account is read on a thread of its own
        }
        assertEquals(host.dropbox.getName(), storage.getDropboxDisplayName());
        // The user id is the folder path's hash read as an unsigned 32-bit number, so a hashCode
        // of -1 gives 4294967295.
        assertEquals(String.valueOf(host.dropbox.getAbsolutePath().hashCode() & 0xffffffffL), storage.getDropBoxUserID());
    }

    @Test
    public void linkAfterAnOpenedAttachmentStillShowsTheRoot() throws Exception {
        put("notes.txt");
        MainActivity main = signedIn("ann@example.com");
        // The file has a .zip name but holds text that is not a zip archive.
        File mailed = new File(Files.createTempDirectory("mail").toFile(), "x.txt.zip");
        Files.write(mailed.toPath(), "not a zip".getBytes());
        DecryptFileActivity decrypt = host.launch(DecryptFileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(mailed)));
        // Backing out of the attachment screen returns to main; after that, linking must still
        // show the root list.
        decrypt.onBackPressed();
        host.resume(main);
        click(main, R.id.activity_main_button_link);
        press(AlertDialog.BUTTON_NEGATIVE);
        // The started AuthActivity is launched and left; the resume below plays the return from
        // it.
        host.next();
        host.resume(main);
        assertEquals(asList("notes.txt"), rows(main));
        assertFalse(main.findViewById(R.id.activity_main_button_link).isShown());
    }

    @Test
    public void browseOpensFoldersGoesUpAndRefreshShowsAFolderPolicy() throws Exception {
        put("Docs/Reports/q1.txt");
        put("Docs/plan.pdf");
        // put cannot make an empty folder, so this one is created directly.
        new File(host.dropbox, "Docs/Empty").mkdirs();
        put("notes.txt");
        MainActivity main = linked("ann@example.com");
        assertEquals(R.drawable.ic_folder, icon(row(main, "Docs")));
        assertEquals(R.drawable.ic_txt, icon(row(main, "notes.txt")));

        tap(main, "Docs");
        assertEquals("Docs", title(main));
        // Sorting ignores case and does not put folders first, so plan.pdf sits between the
        // folders Empty and Reports.
        assertEquals(asList("Empty", "plan.pdf", "Reports"), rows(main));
        assertEquals(R.drawable.ic_pdf, icon(row(main, "plan.pdf")));
        tap(main, "Empty");
        // An empty folder shows the empty-list text instead of rows.
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.activity_main_text_view_empty)));
        main.onBackPressed();
        // The back press starts loading the parent folder, and idle lets that load finish.
        host.idle();
        assertEquals(asList("Empty", "plan.pdf", "Reports"), rows(main));
        // The home button goes straight to the root from any depth.
        click(main, R.id.action_bar_home);
        assertEquals("Vaultbox", title(main));
        assertEquals(asList("Docs", "notes.txt"), rows(main));

        // A folder made private elsewhere: its .nCryptedBox holds the policy the app writes.
        FolderPolicy policy = FolderPolicy.create(main);
        // Sensitivity 3 gives the high-sensitivity icon checked below.
        policy.sensivity = 3;
        put("Private/.nCryptedBox", policy.toXml());
        put("Private/secret.txt");
        // The refresh must read the folder again so the new Private folder and its policy appear.
        assertTrue(menu(main, R.id.activity_main_menu_refresh));
        assertEquals("Refresh started", toast());
        assertEquals(asList("Docs", "notes.txt", "Private"), rows(main));
        View row = row(main, "Private");
        assertEquals(R.drawable.ic_fp_private, drawable(row, R.id.adapter_item_file_list_security_level));
        assertEquals(R.drawable.ic_fp_sensitivity_high, drawable(row, R.id.adapter_item_file_list_sensetivity_level));
        // A folder without a .nCryptedBox hides its security level icon.
        assertFalse(row(main, "Docs").findViewById(R.id.adapter_item_file_list_security_level).isShown());
    }

    @Test
    public void searchFiltersTheFolderAsTheUserTypes() throws Exception {
        put("Docs/notes.txt");
        put("Docs/novel.pdf");
        put("Docs/photo.jpg");
        put("Docs/Old/notes-2019.txt");
        MainActivity main = linked("ann@example.com");
        tap(main, "Docs");
        click(main, R.id.activity_main_menu_search);
        TextView query = (TextView) main.findViewById(R.id.abs__search_src_text);
        // Setting the text fires the filter as typing would, and idle lets the filtered list
        // redraw.
        query.setText("no");
        host.idle();
        // Only the open folder is filtered; Old/notes-2019.txt in the subfolder does not appear.
        assertEquals(asList("notes.txt", "novel.pdf"), rows(main));
        // Matching ignores case, so NOT still finds notes.txt.
        query.setText("NOT");
        host.idle();
        assertEquals(asList("notes.txt"), rows(main));
        click(main, R.id.abs__search_close_btn);
        // Closing the search brings back the whole folder, the folder Old included.
        assertEquals(asList("notes.txt", "novel.pdf", "Old", "photo.jpg"), rows(main));
    }

    @Test
    public void withoutAConnectionTheBannerAndTheOfflineFolderShow() throws Exception {
        put("Docs/a.txt");
        put("notes.txt");
        MainActivity main = linked("ann@example.com");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes CommonUtil.isNetworkAvailable report offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(main, "Docs");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the banner fades in
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.no_internet_banner)));
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.no_internet_for_folder)));
    }

    @Test
    public void slidingMenuShowsOfflineFilesHomeAndSettings() throws Exception {
        put("Docs/a.txt");
        put("notes.txt");
        MainActivity main = linked("ann@example.com");
        slidingMenu(main, "Offline files");
        assertEquals("Offline files", title(main));
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.empty_favorite_files)));
        // The learn-more link starts an implicit VIEW intent, which host.next would skip, so the
        // queue is read directly.
        click(main, main.getString(R.string.empty_favorite_files_learn_more));
        Intent learnMore = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, learnMore.getAction());
        assertTrue(learnMore.getDataString().startsWith("https://support.example/"));

        slidingMenu(main, "Home");
        assertEquals(asList("Docs", "notes.txt"), rows(main));
        tap(main, "Docs");
        longPress(main, "a.txt");
        // The context menu item marks the file for offline use, and the positive button confirms
        // it.
        choose(main, main.getString(R.string.context_menu_make_fav));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("a.txt is now available offline.", toast());
        slidingMenu(main, "Offline files");
        assertEquals(asList("a.txt"), rows(main));
        slidingMenu(main, "Home");
        assertEquals("Vaultbox", title(main));
        assertEquals(asList("Docs", "notes.txt"), rows(main));

        slidingMenu(main, "Settings");
        // Settings opens as an activity of its own rather than inside the main screen.
        assertEquals(SettingsFragmentActivity.class, host.next().getClass());
    }

    @Test
    public void theSlidingMenuStaysClosedBeforeDropboxIsLinked() throws Exception {
        MainActivity main = signedIn("ann@example.com");
        click(main, R.id.action_bar_home);
        // Before linking, neither the home button nor the drag opens the menu.
        drag(main);
        assertFalse(main.findViewById(R.id.sliding_menu_home).isShown());
    }

    private void put(String path) throws Exception {
        put(path, "text of " + path);
    }

    /** A drag to the right across the screen, which opens the sliding menu. */
    private static void drag(MainActivity main) {
        View root = main.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // Touches down near the left edge at x 20, then moves and lifts at x 400, all at height
        // 400 and within 60 ms.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 400, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400, 400, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 400, 400, 0));
        // One second of main looper time lets the menu's opening animation finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void slidingMenu(MainActivity main, String item) {
        drag(main);
        click(main, item);
        // Lets the menu close; host.idle then runs any loading the chosen item started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        host.idle();
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.abs_title_custom)).getText().toString();
    }

    /** The names the file list shows, top to bottom. */
    private static List<String> rows(MainActivity main) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        List<String> names = new ArrayList<String>();
        // Only rows the ListView has laid out are read, and a hidden list gives an empty result.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.adapter_item_file_list_file_name_text_view)).getText().toString());
        }
        return names;
    }

    private static int icon(View row) {
        return drawable(row, R.id.adapter_item_file_list_file_icon_image_view);
    }

    private static int drawable(View row, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so rows can be
        // compared with R.drawable values.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
