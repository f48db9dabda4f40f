/*
 * Drives the account flows end to end through the UI: sign up, log in, a wrong password,
 * restarting the app, the session check on resume and unlinking the device. Each test sets up the
 * web service through host.server and acts through helpers inherited from JobTest, such as type,
 * click, press and host.next. It then asserts on screen texts, toasts, dialogs and the state kept
 * in LocalStorage, IdentityService, the policy store, preferences and the native client key.
 * logIn, startAgain and post add a login step, a simulated process restart and a direct web
 * service call.
 */
package com.vallavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.vallavio.config.WSConfig;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.Identity;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.LoginActivity;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.SettingsFragmentActivity;
import com.vallavio.ui.activity.SignUpActivity;
import com.vallavio.ui.activity.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class AccountJobsTest extends JobTest {

    @Test
    public void signUpLogsInAndShowsTheLinkScreen() {
        MainActivity main = signedIn("ann@example.com");
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.LinkActivityTitle)));
    }

    @Test
    public void signUpRefusesAnEmptyFieldAndARegisteredAddress() {
        // The address must already exist so the second submission reaches the registered-address
        // check; the first fails earlier because the name is empty.
        registered("ann@example.com");
        SignUpActivity signUp = host.launch(SignUpActivity.class, new Intent());
        type(signUp, R.id.activity_sign_up_name_edit_text, "");
        type(signUp, R.id.activity_sign_up_email_edit_text, "ann@example.com");
        click(signUp, "Sign up");
        assertEquals(signUp.getString(R.string.activity_sign_up_toast_error_fill_all_fields), toast());

        type(signUp, R.id.activity_sign_up_name_edit_text, "Ann Smith");
        click(signUp, "Sign up");
        assertTrue(dialogText().contains(signUp.getString(R.string.activity_sign_up_dialog_error_email_exists_message)));
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void logInStoresTheAccountAndShowsTheLinkScreen() {
        LoginActivity login = registered("bob@acme.example");
        host.server.addOrganization("acme.example", 7);
        host.server.setPolicy(7, "identity", "use-corporate-identity-as-default", "true");
        // This group holds no settings, so the single default corporate policy counted below is
        // the identity one alone.
        host.server.setPolicy(7, "mobile", null, null); // a group with no policy set in it
        host.server.joinOrganization("bob@acme.example", 7);

        Activity main = logIn(login, "bob@acme.example", PASSWORD);

        assertEquals(MainActivity.class, main.getClass());
        assertTrue(AppHost.texts(main).contains("Link your Dropbox"));
        assertNotNull(NccClientAndroid.getPrivateKey());
        assertEquals(1, DaoPolicyService.getInstance(main).getDefaultCorporatePolicy().size());
        Identity current = IdentityService.from(main).getIdentityByID(LocalStorage.getInstance().getCurrentIdentityID());
        // The friendly name joins the email and the organization domain in parentheses.
        assertEquals("bob@acme.example (acme.example)", current.getFriendlyName());
        assertFalse(LocalStorage.getInstance().getAuthToken().isEmpty());
        assertNotNull(prefs().getString(LocalStorage.KEY_SECURE, null));
    }

    @Test
    public void logInWithAWrongPasswordShowsTheLoginError() {
        LoginActivity login = registered("bob@example.com");
        // logIn returns null because no activity was started after the failed attempt.
        assertNull(logIn(login, "bob@example.com", "wrong"));
        assertTrue(dialogText().contains("Email or password is incorrect."));
        // A failed login leaves no private key installed.
        assertNull(NccClientAndroid.getPrivateKey());
    }

    @Test
    public void startAgainOpensTheLoginScreenThenTheMainScreenOnceSignedIn() throws Exception {
        // With no account yet, the restarted app lands on the login screen.
        assertEquals(LoginActivity.class, startAgain().getClass());
        signedIn("ann@example.com");
        host.server.addOrganization("example.com", 3);
        host.server.joinOrganization("ann@example.com", 3);

        Activity main = startAgain();

        assertEquals(MainActivity.class, main.getClass());
        assertTrue(AppHost.texts(main).contains("Link your Dropbox"));
        // the token check reached the server the user chose: it brought the new identity
        assertEquals(2, IdentityService.from(main).getAllForSelect().size());
    }

    @Test
    public void sessionCheckStoresIdentitiesDisabledIdentitiesAndPin() throws Exception {
        MainActivity main = linked("ann@acme.example");
        host.server.addOrganization("acme.example", 7);
        host.server.addOrganization("beta.example", 8);
        host.server.joinOrganization("ann@acme.example", 7);
        host.server.joinOrganization("ann@acme.example", 8);
        // Identity 8 is disabled with reason code 105, which the app stores as
        // DISABLE_TIME_OUT_IDENTITY.
        host.server.disableIdentity("ann@acme.example", 8, "timed out", 105);
        // The pin is sent already hashed, and the stored value is compared with this same hash.
        String pin = com.vallavio.util.Hash.sha256("1234");
        post("api/2.0/user/set-identity-pin/", new JSONObject().put("pin", pin));

        // Bringing the activity back is what runs the session check that fetches identities and
        // the pin.
        host.resume(main);

        List<Identity> all = IdentityService.from(main).getAllForSelect();
        // Three entries: the personal identity plus one per organization, with the disabled
        // beta.example one last and acme.example enabled at index 1.
        assertEquals(3, all.size());
        assertEquals("ann@acme.example (beta.example)", all.get(2).getFriendlyName());
        assertEquals(Identity.DISABLE_TIME_OUT_IDENTITY, all.get(2).getDisableReason());
        assertTrue(all.get(1).isEnable());
        assertEquals(pin, LocalStorage.getInstance().getPin());
    }

    @Test
    public void unlinkForgetsTheAccountAndTheNextStartOpensTheLoginScreen() throws Exception {
        MainActivity main = linked("ann@example.com");
        SettingsFragmentActivity settings = (SettingsFragmentActivity) settings(main);

        click(settings, "Unlink this device");

        assertEquals("Unlinked", toast());
        assertTrue(settings.isFinishing());
        // The result the settings screen set goes back to main, which then starts the login
        // screen.
        host.returnResult(settings, main);
        assertEquals(LoginActivity.class, host.next().getClass());
        assertNull(NccClientAndroid.getPrivateKey());
        assertTrue(IdentityService.from(main).getAllForSelect().isEmpty());
        // Unlinking empties the default preferences, KEY_SECURE included.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(LoginActivity.class, startAgain().getClass());
    }

    /**
     * Fills both fields and taps Sign in, then returns the activity the app started next, or null
     * when it started none.
     */
    private Activity logIn(LoginActivity login, String email, String password) {
        type(login, R.id.activity_login_login_edit_text, email);
        type(login, R.id.activity_login_password_edit_text, password);
        click(login, "Sign in");
        return host.next();
    }

    /**
     * The process ends and the launcher starts the app again: statics are lost; preferences,
     * files, the database and the device key store stay. Returns the screen past the migration
     * prompt's Cancel.
     */
    private Activity startAgain() throws Exception {
        // PROCESS_STATE is private to AppHost and so is read by reflection; unlike AppHost.start,
        // each field is cleared without checking that it is static.
        Field state = AppHost.class.getDeclaredField("PROCESS_STATE");
        state.setAccessible(true);
        for (String[] classAndField : (String[][]) state.get(null)) {
            Field field = Class.forName(classAndField[0]).getDeclaredField(classAndField[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Resets the native client as AppHost.start does, as a new process would find it.
        NccClientAndroid.uninstall("");
        // Puts WSConfig.BASE back to the production value a fresh process starts with, so the app
        // must find the chosen server from what it stored.
        WSConfig.BASE = WSConfig.URL_PRODUCTION;
        // Reruns the application's startup against the cleared statics.
        host.app().onCreate();
        // MAIN with the LAUNCHER category is the intent the launcher sends.
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        press(AlertDialog.BUTTON_NEGATIVE);
        return host.next();
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app());
    }

    /** A call to the web service as the account's other device would make it. */
    private void post(String path, JSONObject message) throws Exception {
        // The message is wrapped together with the stored auth token under "auth-info".
        JSONObject body = new JSONObject().put("message", message)
                .put("auth-info", new JSONObject().put("authtoken", LocalStorage.getInstance().getAuthToken()));
        HttpURLConnection connection = (HttpURLConnection) new URL(host.baseUrl + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // getResponseCode sends the request and waits for the answer; any status but 200 fails the
        // test.
        assertEquals(200, connection.getResponseCode());
    }
}
