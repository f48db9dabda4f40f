/*
 * Tests the PIN lock end to end on top of the JobTest helpers: turning the PIN on and off,
 * changing it, an organization policy that enforces it, lockout after wrong attempts, and the
 * reset page. Time away is simulated by leave, which stops and restarts an activity's controller
 * while moving the stored PIN time back, so no test waits in real time. The service's stored PIN
 * hash is read back with serverPin and compared with Hash.sha256 of the typed digits.
 */
package com.vallavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.vallavio.dao.IdentityService;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.CentralizedPinActivity;
import com.vallavio.ui.activity.CloseAppActivity;
import com.vallavio.ui.activity.LoginActivity;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.PinSettingsActivity;
import com.vallavio.ui.activity.ResetPinActivity;
import com.vallavio.util.Hash;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

public class PinJobsTest extends JobTest {
    @Test
    public void turningThePinOnSendsItsHashAndShowsItOn() throws Exception {
        MainActivity main = linked("ann@example.com");
        Activity settings = settings(main);
        PinSettingsActivity pinSettings = pinSettings(settings);
        clickPreference(pinSettings, "pin_settings_user_switch");
        CentralizedPinActivity pin = (CentralizedPinActivity) host.next();
        assertTrue(AppHost.texts(pin).contains("Create a PIN"));
        typePin(pin, "1234");
        assertTrue(AppHost.texts(pin).contains("Re-enter your PIN"));
        typePin(pin, "9999");
        // A confirmation that doesn't match the first entry shows the toast, and the screen starts
        // over, so the PIN is then entered and confirmed twice again.
        assertEquals("Pins not match...", toast());
        typePin(pin, "1234");
        typePin(pin, "1234");
        host.returnResult(pin, pinSettings);
        assertEquals("Turn PIN off", pinSettings.findPreference("pin_settings_user_switch").getTitle());
        // The service stores the SHA-256 hash of the digits, not the digits themselves.
        assertEquals(Hash.sha256("1234"), serverPin());
        // Resuming settings makes it show the new state, so its PIN checkbox is now checked.
        host.resume(settings);
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_pin_check)).isChecked());
    }

    @Test
    public void aNewPinThatCannotBeSavedWithoutAConnectionIsEnteredAgain() throws Exception {
        MainActivity main = linked("ann@example.com");
        PinSettingsActivity pinSettings = pinSettings(settings(main));
        clickPreference(pinSettings, "pin_settings_user_switch");
        CentralizedPinActivity pin = (CentralizedPinActivity) host.next();
        typePin(pin, "1234");
        // The server is stopped between the first entry and the confirmation, so saving fails. No
        // dialog shows, the screen asks for the PIN again, and it stays open.
        host.server.stop();
        typePin(pin, "1234");
        assertNull(dialogText());
        assertTrue(AppHost.texts(pin).contains("Enter your PIN"));
        assertFalse(pin.isFinishing());
    }

    @Test
    public void theLockAsksAfterTenSecondsAwayAndLetsTheRightPinIn() throws Exception {
        MainActivity main = pinOn("ann@example.com", "1234");
        // Nine seconds away starts nothing, while eleven seconds brings up the lock, so the
        // threshold lies between those two values.
        leave(main, 9);
        assertNull(host.next());
        leave(main, 11);
        CentralizedPinActivity lock = (CentralizedPinActivity) host.next();
        assertTrue(AppHost.texts(lock).contains("Enter your PIN"));
        typePin(lock, "1111");
        assertEquals("Incorrect PIN.", toast());
        assertFalse(lock.isFinishing());
        typePin(lock, "1234");
        assertTrue(lock.isFinishing());
        // Handing the lock's result to main leaves main running and starts no other screen.
        host.returnResult(lock, main);
        assertFalse(main.isFinishing());
        assertNull(host.next());

        // Away again while the PIN is being checked: back on the lock, it can be entered again.
        leave(main, 11);
        lock = (CentralizedPinActivity) host.next();
        typePin(lock, "123");
        // The fourth digit is clicked without idling, so the check is still pending when the user
        // leaves for zero seconds. Afterwards no dialog shows and a full PIN still unlocks.
        lock.findViewById(R.id.pin4).performClick();
        leave(lock, 0);
        assertNull(dialogText());
        typePin(lock, "1234");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void backOnTheLockClosesTheApp() throws Exception {
        MainActivity main = pinOn("ann@example.com", "1234");
        leave(main, 11);
        CentralizedPinActivity lock = (CentralizedPinActivity) host.next();
        // Back on the lock gives main a result that finishes main and starts CloseAppActivity.
        lock.onBackPressed();
        host.returnResult(lock, main);
        assertTrue(main.isFinishing());
        assertEquals(CloseAppActivity.class, host.next().getClass());
    }

    @Test
    public void fiveWrongPinsUnlinkWhenTheUserAskedForIt() throws Exception {
        MainActivity main = pinOn("ann@example.com", "1234");
        PinSettingsActivity pinSettings = pinSettings(settings(main));
        // Turns on the erase option first. Four wrong entries keep the lock open; the fifth
        // finishes both lock and main, opens login with a dialog and empties the stored auth
        // token.
        clickPreference(pinSettings, "pin_settings_erase");
        leave(main, 11);
        CentralizedPinActivity lock = (CentralizedPinActivity) host.next();
        for (int i = 4; i > 0; i--) {
            typePin(lock, "1111");
            assertFalse(lock.isFinishing());
        }
        typePin(lock, "1111");
        assertTrue(lock.isFinishing());
        assertTrue(main.isFinishing());
        Activity login = host.next();
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(dialogText().contains("You have 5 failed PIN attempts"));
        assertEquals("", LocalStorage.getInstance().getAuthToken());
    }

    @Test
    public void aCompanyThatEnforcesThePinMakesTheUserCreateOneAndKeepsItOn() throws Exception {
        // Organization 7 enforces the PIN on mobile. The user joins only after signing up, so the
        // sign-in that follows is what picks up the membership and its policy.
        host.server.addOrganization("acme.example", 7);
        host.server.setPolicy(7, "mobile", "enforce-pin-mobile", "true");
        signUp(loginScreen(), "ann@acme.example");
        host.server.joinOrganization("ann@acme.example", 7);
        LoginActivity login = loginScreen();
        type(login, R.id.activity_login_login_edit_text, "ann@acme.example");
        type(login, R.id.activity_login_password_edit_text, PASSWORD);
        click(login, "Sign in");
        MainActivity main = (MainActivity) host.next();
        click(main, R.id.activity_main_button_link);
        press(AlertDialog.BUTTON_NEGATIVE);
        host.next();
        host.resume(main);
        // The warning appears once main resumes after linking, and its OK opens PIN creation
        // directly.
        assertEquals("Warning\nacme.example requires a PIN. Please create one.\nOK", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        CentralizedPinActivity pin = (CentralizedPinActivity) host.next();
        typePin(pin, "1234");
        typePin(pin, "1234");
        host.returnResult(pin, main);

        PinSettingsActivity pinSettings = pinSettings(settings(main));
        clickPreference(pinSettings, "pin_settings_user_switch");
        assertEquals("Warning\nacme.example requires a PIN, so it can't be turned off.\nOK", dialogText());
        // The switch refuses to turn the PIN off and opens no PIN screen.
        assertNull(host.next());

        leave(main, 11);
        CentralizedPinActivity lock = (CentralizedPinActivity) host.next();
        typePin(lock, "1111");
        // With the policy in force, a wrong PIN counts down attempts: one failure leaves 4.
        assertEquals("Incorrect PIN. 4 attempts left", toast());
    }

    @Test
    public void changingThePinChecksTheOldOneAndRefusesTheSame() throws Exception {
        MainActivity main = pinOn("ann@example.com", "1234");
        PinSettingsActivity pinSettings = pinSettings(settings(main));
        clickPreference(pinSettings, "pin_settings_change_passcode");
        CentralizedPinActivity change = (CentralizedPinActivity) host.next();
        // Changing asks for the current PIN first, and a wrong one gets the same toast as on the
        // lock.
        assertTrue(AppHost.texts(change).contains("Enter your current PIN"));
        typePin(change, "4321");
        assertEquals("Incorrect PIN.", toast());
        typePin(change, "1234");
        assertTrue(AppHost.texts(change).contains("Enter your new PIN"));
        typePin(change, "1234");
        typePin(change, "1234");
        // A new PIN equal to the current one is refused with a dialog after confirmation;
        // dismissing it lets a different PIN, 5678, be entered twice.
        assertTrue(dialogText().contains("You have entered a PIN you have used before"));
        press(AlertDialog.BUTTON_POSITIVE);
        typePin(change, "5678");
        typePin(change, "5678");
        assertTrue(change.isFinishing());
        assertEquals(Hash.sha256("5678"), serverPin());
    }

    @Test
    public void turningThePinOffEndsTheLock() throws Exception {
        MainActivity main = pinOn("ann@example.com", "1234");
        PinSettingsActivity pinSettings = pinSettings(settings(main));
        clickPreference(pinSettings, "pin_settings_user_switch");
        CentralizedPinActivity off = (CentralizedPinActivity) host.next();
        // Turning the PIN off needs the current PIN only once, with no confirmation.
        typePin(off, "1234");
        host.returnResult(off, pinSettings);
        assertEquals("Turn PIN on", pinSettings.findPreference("pin_settings_user_switch").getTitle());
        leave(main, 11);
        // With the PIN off, even eleven seconds away starts no lock.
        assertNull(host.next());
    }

    @Test
    public void aForgottenPinIsResetOnTheServicesPage() throws Exception {
        MainActivity main = pinOn("ann@example.com", "1234");
        leave(main, 11);
        CentralizedPinActivity lock = (CentralizedPinActivity) host.next();
        click(lock, "Forgot your PIN?");
        ResetPinActivity reset = (ResetPinActivity) host.next();
        WebView web = (WebView) reset.findViewById(R.id.web_view);
        String page = shadowOf(web).getLastLoadedUrl();
        // The reset page's address is built from the service's baseUrl and the personal identity's
        // id.
        assertEquals(host.baseUrl + "identities/reset_pin/"
                + IdentityService.from(reset).getPersonalIdentity().getIdentityId() + "/", page);
        // The page's form, posted as the WebView would (braces escaped); the service then redirects.
        HttpURLConnection form = post(page.replace("{", "%7B").replace("}", "%7D"),
                "application/x-www-form-urlencoded", "pin=4321&password=" + PASSWORD);
        // post() does not follow redirects, so the 302 itself is seen and its Location can be
        // handed to the page's WebViewClient, as the WebView would on redirect.
        assertEquals(302, form.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, form.getHeaderField("Location"));
        host.idle();
        assertEquals("Success\nPIN was reseted successfully.\nOK", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        host.returnResult(reset, lock);
        assertTrue(lock.isFinishing());
        host.returnResult(lock, main);
        assertFalse(main.isFinishing());
        // After the reset, the lock and main both carry on, and the new PIN's hash is kept
        // locally.
        assertEquals(Hash.sha256("4321"), LocalStorage.getInstance().getPin());
    }

    @Test
    public void leavingTheResetPageShowsTheFailureAndKeepsTheLock() throws Exception {
        MainActivity main = pinOn("ann@example.com", "1234");
        leave(main, 11);
        CentralizedPinActivity lock = (CentralizedPinActivity) host.next();
        click(lock, "Forgot your PIN?");
        ResetPinActivity reset = (ResetPinActivity) host.next();
        // Leaving the reset page through home counts as a failed reset, and the lock stays open
        // afterwards.
        click(reset, R.id.action_bar_home);
        assertEquals("Error\nResetting PIN failed.\nOK", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        host.returnResult(reset, lock);
        assertFalse(lock.isFinishing());
    }

    /**
     * The user leaves the app from the screen and comes back the given seconds later: what the app
     * had going runs on meanwhile, and the time the screen stored when it was left is moved back by
     * that much.
     */
    @SuppressWarnings("unchecked")
    private void leave(Activity activity, int seconds) throws Exception {
        // Reads AppHost's private controller map by reflection, because an activity's lifecycle
        // can only be driven through its ActivityController.
        Field field = AppHost.class.getDeclaredField("mControllers");
        field.setAccessible(true);
        ActivityController<?> controller = ((Map<?, ActivityController<?>>) field.get(host)).get(activity);
        // Idling while the activity is stopped lets the work that leaving set off run first.
        controller.pause().stop();
        host.idle();
        LocalStorage storage = LocalStorage.getInstance();
        // Moves the stored time back by seconds × 1000 ms; for example leave(main, 11) subtracts
        // 11000 so the app sees eleven seconds gone.
        storage.setPinTime(storage.getPinTime() - seconds * 1000L);
        controller.restart().start().resume();
        host.idle();
    }

    /** The PIN hash the service keeps for the signed-in account. */
    private String serverPin() throws Exception {
        // Asks the service's get-centralized-pin API with the current auth token and the personal
        // identity's id; the answer's message.identity-pin holds the hash.
        JSONObject request = new JSONObject()
                .put("auth-info", new JSONObject().put("authtoken", LocalStorage.getInstance().getAuthToken()))
                .put("message", new JSONObject().put("identity-id",
                        IdentityService.from(host.app()).getPersonalIdentity().getIdentityId()));
        HttpURLConnection connection = post(host.baseUrl + "api/2.0/identity/get-centralized-pin/", "application/json",
                request.toString());
        // The \A delimiter makes the Scanner's single token the whole response body.
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next()).getJSONObject("message").getString("identity-pin");
        }
    }

    private static HttpURLConnection post(String url, String type, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are turned off so callers can assert on a 302 and read its Location header.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        // The body is written and the stream closed here; the caller then reads the response code
        // or body from the returned connection.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }
}
