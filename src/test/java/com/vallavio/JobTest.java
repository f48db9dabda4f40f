/*
 * Drives the app through Robolectric the way a user would, for the job tests that extend it. Each
 * test gets a new AppHost that is started before the test and stopped after it. Every helper that
 * clicks, presses or picks something then calls host.idle(), so the work that step posted has run
 * before the next step. Text lookups try the latest showing dialog first and then the activity
 * window. The account helpers build on each other in a fixed order: loginScreen, then
 * signUp/signedIn, then linked, then pinOn. host.next() returns the activity a step started, and
 * host.returnResult hands a finished screen's result back to the screen that opened it.
 */
package com.vallavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.ui.activity.CentralizedPinActivity;
import com.vallavio.ui.activity.LoginActivity;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.PinSettingsActivity;
import com.vallavio.ui.activity.SignUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What every job's test does as a user: start the app with its host, type, click and answer
 * dialogs, and read what shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * Every sign-up uses this password, so later steps that must send it again, such as a form
     * post, can reuse the constant.
     */
    public static final String PASSWORD = "Secret-pass1";

    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        // start() returns the host itself, which lets the started host be assigned in one step.
        host = new AppHost().start();
    }

    @After
    public void stopHost() {
        // JUnit runs this after every test, including failing ones, so no test inherits the
        // previous one's host.
        host.stop();
    }

    /**
     * Sets the text directly, without focus or key events, and does not idle afterwards, so it
     * needs no instance state.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The failure message carries the id's resource entry name, so a missing view fails by
        // name and not with a NullPointerException.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        // Idling lets whatever the click posted run before the caller asserts on the screen.
        host.idle();
    }

    /** Clicks the view that shows the given text, on the dialog above the activity if one shows. */
    protected void click(Activity activity, String text) {
        // The latest dialog may already be dismissed, so the activity is searched whenever the
        // dialog is not showing or holds no such text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? AppHost.find(dialog.getWindow().getDecorView(), text) : null;
        if (view == null) {
            view = AppHost.find(activity.getWindow().getDecorView(), text);
        }
        assertNotNull("nothing shows " + text, view);
        view.performClick();
        host.idle();
    }

    /** Presses a button of the dialog that shows last. */
    protected void press(int which) {
        // The cast requires the last dialog to be an AlertDialog; which is one of AlertDialog's
        // BUTTON_ constants.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(which).performClick();
        host.idle();
    }

    /**
     * Returns null when no dialog shows, so tests can assertNull. Otherwise it joins every text in
     * the dialog's view tree with newlines, for example title, message and button as
     * "Error\nResetting PIN failed.\nOK".
     */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return String.join("\n", AppHost.texts(dialog.getWindow().getDecorView()));
    }

    protected static String toast() {
        // Returns the text of the most recent toast, or null if none has shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The login screen, pointed at the web service stand-in through its server choice. */
    protected LoginActivity loginScreen() {
        // The host's baseUrl is typed into the staging field before either server choice is
        // clicked, and the clicks end on the custom choice.
        LoginActivity login = host.launch(LoginActivity.class, new Intent());
        type(login, R.id.login_staging_url, host.baseUrl);
        click(login, R.id.server_staging);
        click(login, R.id.server_custom);
        return login;
    }

    /** Signs up on the login screen's sign-up form; the login screen then logs in. */
    protected Activity signUp(LoginActivity login, String email) {
        // Starts from the login screen, so the sign-up result flows back to it through
        // host.returnResult, and the screen that follows is what host.next() returns.
        click(login, "Create an account");
        SignUpActivity signUp = (SignUpActivity) host.next();
        type(signUp, R.id.activity_sign_up_name_edit_text, "Ann Smith");
        type(signUp, R.id.activity_sign_up_email_edit_text, email);
        type(signUp, R.id.activity_sign_up_password_edit_text, PASSWORD);
        click(signUp, signUp.getString(R.string.sign_up_button));
        host.returnResult(signUp, login);
        return host.next();
    }

    /** A new account, signed in: the main screen in its "link your Dropbox" state. */
    protected MainActivity signedIn(String email) {
        Activity main = signUp(loginScreen(), email);
        // Checks the class first, so a sign-up that ends on another screen fails here with a clear
        // message instead of a ClassCastException.
        assertEquals(MainActivity.class, main.getClass());
        return (MainActivity) main;
    }

    /** A signed-in account whose Dropbox is linked: the main screen lists the Dropbox folder. */
    protected MainActivity linked(String email) {
        MainActivity main = signedIn(email);
        // Taps the link button and answers the prompt with its negative button. host.next()
        // consumes the activity that step started, and resuming main makes it show the folder.
        click(main, R.id.activity_main_button_link);
        press(AlertDialog.BUTTON_NEGATIVE);
        host.next();
        host.resume(main);
        return main;
    }

    /** An account made on the sign-up form, not signed in here; returns the login screen it was made from. */
    protected LoginActivity registered(String email) {
        // The login screen is opened first so the server is chosen. The sign-up form is then
        // launched on its own, so no result reaches the login screen and nobody signs in.
        LoginActivity login = loginScreen();
        SignUpActivity signUp = host.launch(SignUpActivity.class, new Intent());
        type(signUp, R.id.activity_sign_up_email_edit_text, email);
        type(signUp, R.id.activity_sign_up_password_edit_text, PASSWORD);
        click(signUp, signUp.getString(R.string.sign_up_button));
        return login;
    }

    /** Writes the text (UTF-8) to the path in the Dropbox folder, making its folders. */
    protected File put(String path, String text) throws Exception {
        // The path is relative to host.dropbox and any existing file is overwritten;
        // put("Docs/Deep/c.txt", …) creates Docs/Deep first.
        File file = new File(host.dropbox, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The file's text (UTF-8). */
    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Idles until the condition holds, as background work (AsyncTask, services) comes back; fails after 100 rounds. */
    protected void until(BooleanSupplier done) {
        // Checks the condition before each idle, for at most 100 idles, then asserts once more so
        // a timeout fails with "still waiting".
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.idle();
        }
        assertTrue("still waiting", done.getAsBoolean());
    }

    /** Picks an item of the activity's options menu; returns whether the activity handled it. */
    protected boolean menu(Activity activity, int id) {
        // Robolectric's clickMenuItem reports whether the activity handled the item; idling
        // afterwards lets any screen or dialog it opened appear.
        boolean handled = shadowOf(activity).clickMenuItem(id);
        host.idle();
        return handled;
    }

    /** Opens the settings screen from the main screen's sliding menu. */
    protected Activity settings(Activity main) {
        click(main, R.id.sliding_menu_settings);
        return host.next();
    }

    /** The front view (the part the user taps) of the file list's row that shows the name. */
    protected static View row(Activity main, String name) {
        // Finds the TextView inside the list that shows the name, then climbs its parents until it
        // reaches the view with id front.
        View view = AppHost.find(main.findViewById(android.R.id.list), name);
        assertNotNull("no row " + name, view);
        while (view.getId() != R.id.front) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the file list's row that shows the name. */
    protected void tap(Activity main, String name) {
        row(main, name).performClick();
        host.idle();
    }

    /** Long-presses the file list's row that shows the name. */
    protected void longPress(Activity main, String name) {
        row(main, name).performLongClick();
        host.idle();
    }

    /** Taps a button of the view behind the row's front (what a swipe to the left reveals). */
    protected void tapButton(Activity main, String name, int button) {
        ((View) row(main, name).getParent()).findViewById(button).performClick();
        // Idling lets the action behind the tapped button run, such as a menu dialog opening.
        host.idle();
    }

    /** Taps the list item that shows the text, on the dialog above the activity if one shows. */
    protected void choose(Activity activity, String text) {
        // Tries the showing dialog first; only if nothing there matches does it search the
        // activity, failing if that finds nothing either.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog != null && dialog.isShowing() && choose(dialog.getWindow().getDecorView(), text))) {
            assertTrue("no row " + text, choose(activity.getWindow().getDecorView(), text));
        }
        host.idle();
    }

    /**
     * Searches depth-first. For each shown AdapterView, it builds every row fresh with getView(i,
     * null, list), including rows scrolled off screen, and clicks the first row whose views show
     * the exact text, passing that row's position and id. Otherwise it recurses into the children.
     */
    private static boolean choose(View v, String text) {
        if (v instanceof AdapterView && v.isShown()) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (shows(row, text)) {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (choose(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(View v, String text) {
        // Needs an exact match of the whole text, so "Docs" does not match "Docs (2)".
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Makes a folder from the main screen's menu (private or not); the app then opens it. */
    protected void newFolder(Activity main, String name, boolean isPrivate) {
        // The menu item opens the folder-name dialog. Its name field and private checkbox are set
        // directly before the positive button confirms.
        menu(main, R.id.activity_main_menu_new_folder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dlg_folder_name_edit)).setText(name);
        ((CheckBox) dialog.findViewById(R.id.dlg_folder_name_check_private)).setChecked(isPrivate);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** From the main screen at the Dropbox root: a new private folder, then the file's "Copy to folder" into it. */
    protected void copyIntoNewPrivateFolder(Activity main, String file, String folder) {
        newFolder(main, folder, true);
        // Creating the folder leaves the app inside it, so home goes back to the root where the
        // file's row is.
        click(main, R.id.action_bar_home);
        longPress(main, file);
        choose(main, "Copy to folder");
        choose(main, folder);
        click(main, "Select");
    }

    /** OK on the prompt, then the web portal's page as its browser plays it: Allow posts its form, Cancel answers at once. */
    protected void answerPortal(Activity caller, boolean allow) throws Exception {
        // OK opens the portal page activity, and the test reads the HTML that activity loaded into
        // its WebView.
        press(AlertDialog.BUTTON_POSITIVE);
        Activity page = host.next();
        WebView webView = page.findViewById(R.id.web_view);
        String html = shadowOf(webView).getLastLoadData().data;
        String script = html;
        if (allow) {
            // Allow posts the page's form, taken from its action attribute, with an empty body;
            // the service answers with the script to run. For Cancel, the script is already in the
            // page HTML.
            HttpURLConnection post = (HttpURLConnection) new URL(find("action=\"([^\"]+)\"", html)).openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.getOutputStream().close();
            try (InputStream in = post.getInputStream()) {
                script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // Takes the argument of vallaVioSSOLogin.result('…') and restores &quot; entities, so
        // result('{&quot;ok&quot;:1}') yields {"ok":1}.
        String result = find("vallaVioSSOLogin\\.result\\('([^']*)'\\)", script).replace("&quot;", "\"");
        Object bridge = shadowOf(webView).getJavascriptInterface("vallaVioSSOLogin");
        // Invokes the object the app registered as vallaVioSSOLogin by reflection, as the page's
        // script would, and then returns the page's result to the caller.
        bridge.getClass().getMethod("result", String.class).invoke(bridge, result);
        host.returnResult(page, caller);
    }

    /**
     * Returns group 1 of the first match; on no match the assertion message is the whole text that
     * was searched.
     */
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }

    /** A linked account whose PIN was turned on in the settings. */
    protected MainActivity pinOn(String email, String digits) {
        // The switch opens the PIN screen, the same digits are typed twice to create and confirm
        // the PIN, and the result goes back to the PIN settings.
        MainActivity main = linked(email);
        PinSettingsActivity pinSettings = pinSettings(settings(main));
        clickPreference(pinSettings, "pin_settings_user_switch");
        CentralizedPinActivity pin = (CentralizedPinActivity) host.next();
        typePin(pin, digits);
        typePin(pin, digits);
        host.returnResult(pin, pinSettings);
        return main;
    }

    protected PinSettingsActivity pinSettings(Activity settings) {
        click(settings, R.id.settings_pin);
        return (PinSettingsActivity) host.next();
    }

    /** Clicks the preference's row in the list of the preference screen. */
    protected void clickPreference(PinSettingsActivity screen, String key) {
        // Finds the row whose adapter item is this exact Preference object and clicks it with that
        // position and id; a key with no row fails with an AssertionError.
        Preference preference = screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                host.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    protected void typePin(Activity pin, String digits) {
        // Maps each character to DIGITS[c - '0'], so "1234" clicks pin1, pin2, pin3 and pin4 in
        // that order, idling after each. Any character other than 0–9 falls outside the array.
        for (char c : digits.toCharArray()) {
            click(pin, DIGITS[c - '0']);
        }
    }

    /**
     * Indexed by the digit value, so DIGITS[7] is R.id.pin7.
     */
    private static final int[] DIGITS = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4,
            R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};
}
