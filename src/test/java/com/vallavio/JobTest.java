package com.vallavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.vallavio.ui.activity.LoginActivity;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.SignUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What every job's test does as a user: start the app with its host, type, click and answer
 * dialogs, and read what shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    public static final String PASSWORD = "Secret-pass1";

    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = new AppHost().start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        host.idle();
    }

    /** Clicks the view that shows the given text, on the dialog above the activity if one shows. */
    protected void click(Activity activity, String text) {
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
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(which).performClick();
        host.idle();
    }

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return String.join("\n", AppHost.texts(dialog.getWindow().getDecorView()));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The login screen, pointed at the web service stand-in through its server choice. */
    protected LoginActivity loginScreen() {
        LoginActivity login = host.launch(LoginActivity.class, new Intent());
        type(login, R.id.login_staging_url, host.baseUrl);
        click(login, R.id.server_staging);
        click(login, R.id.server_custom);
        return login;
    }

    /** Signs up on the login screen's sign-up form; the login screen then logs in. */
    protected Activity signUp(LoginActivity login, String email) {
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
        assertEquals(MainActivity.class, main.getClass());
        return (MainActivity) main;
    }

    /** A signed-in account whose Dropbox is linked: the main screen lists the Dropbox folder. */
    protected MainActivity linked(String email) {
        MainActivity main = signedIn(email);
        click(main, R.id.activity_main_button_link);
        press(AlertDialog.BUTTON_NEGATIVE);
        host.next();
        host.resume(main);
        return main;
    }

    /** An account made on the sign-up form, not signed in here; returns the login screen it was made from. */
    protected LoginActivity registered(String email) {
        LoginActivity login = loginScreen();
        SignUpActivity signUp = host.launch(SignUpActivity.class, new Intent());
        type(signUp, R.id.activity_sign_up_email_edit_text, email);
        type(signUp, R.id.activity_sign_up_password_edit_text, PASSWORD);
        click(signUp, signUp.getString(R.string.sign_up_button));
        return login;
    }
}
