/*
 * Drives the app's single sign-on flows end to end: signing up through an organisation's SSO page,
 * rejecting addresses that have no organisation, the extra password step, and signing in again to
 * a timed-out identity either by password or through the SSO screen. Each test first sets up
 * organisations and identities through host.server, then clicks through the screens. The private
 * helpers chain the usual steps: ssoPage opens the SSO screen from the login screen, submit plays
 * the web page's form, and verify answers the re-authentication dialogs. Identities are found by
 * their friendly name, so EMAIL, IDENTITY and ROW must match how the app names an organisation
 * identity.
 */
package com.vallavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.vallavio.dao.IdentityService;
import com.vallavio.model.Identity;
import com.vallavio.ui.activity.LoginActivity;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.SSOLoginActivity;
import com.vallavio.ui.activity.SSOPasswordActivity;
import com.vallavio.ui.activity.SettingsFragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class SsoJobsTest extends JobTest {
    private static final String EMAIL = "carol@acme.example";
    private static final String IDENTITY = EMAIL + " (acme.example)";
    private static final String ROW = IDENTITY + "(acme.example)";

    @Test
    public void ssoLoginSignsUpANewUserWithTheOrganisationIdentity() {
        // Organisation 7 owns acme.example, so the address's domain resolves to an SSO
        // organisation; without it the flow ends in the errors of the next test.
        host.server.addOrganization("acme.example", 7);
        Activity main = ssoMain();
        assertEquals(MainActivity.class, main.getClass());
        // A newly signed-up user lands on the main screen still asked to link Dropbox, and the
        // organisation identity is already stored.
        assertTrue(AppHost.texts(main).contains("Link your Dropbox"));
        assertNotNull(identity(main));
    }

    @Test
    public void ssoLoginShowsTheErrorsOfAnAddressWithoutOrganisation() {
        LoginActivity login = loginScreen();
        // nowhere.example has no organisation on the server, so the SSO screen opens but shows the
        // unsupported-organisation dialog; that dialog's positive button closes the screen.
        SSOLoginActivity sso = ssoPage(login, "dan@nowhere.example");
        assertTrue(dialogText().contains("Sorry we do not support SSO for your organization."));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(sso.isFinishing());

        // An address without a domain gets a different message from the same login screen.
        ssoPage(login, "dan");
        assertTrue(dialogText().contains("SSO info not found"));
    }

    @Test
    public void ssoPasswordIsAskedTwiceWhenTheServiceNeedsIt() {
        host.server.addOrganization("acme.example", 7);
        // Here the SSO answer leads to SSOPasswordActivity, where the password is typed twice; a
        // mismatch keeps the user there with a toast.
        SSOLoginActivity sso = ssoPage(registered(EMAIL), EMAIL);
        // The user leaves and comes back while the page's answer is checked: the page stays gone.
        ((SSOLoginActivity.JavaScriptInterface) shadowOf((WebView) sso.findViewById(R.id.web_view))
                .getJavascriptInterface("vallaVioSSOLogin")).submit(0);
        host.resume(sso);
        assertFalse(sso.findViewById(R.id.web_view).isShown());
        SSOPasswordActivity password = (SSOPasswordActivity) host.next();
        type(password, R.id.password_edit_text, PASSWORD);
        type(password, R.id.verify_password_edit_text, PASSWORD + "x");
        click(password, "Continue");
        assertEquals("Passwords don't match", toast());

        type(password, R.id.verify_password_edit_text, PASSWORD);
        click(password, "Continue");
        // The password screen's result goes back to the SSO screen, which then opens the main
        // screen.
        host.returnResult(password, sso);
        assertEquals(MainActivity.class, host.next().getClass());
    }

    @Test
    public void reAuthenticatingATimedOutIdentityWithThePasswordLetsItBeChosen() {
        MainActivity main = linked(EMAIL);
        host.server.addOrganization("acme.example", 7);
        // Carol joins organisation 7, then the server disables that identity with reason "timed
        // out" and code 105. Resuming the main screen makes the app see that state before settings
        // is opened.
        host.server.joinOrganization(EMAIL, 7);
        host.server.disableIdentity(EMAIL, 7, "timed out", 105);
        host.resume(main);
        SettingsFragmentActivity settings = (SettingsFragmentActivity) settings(main);

        // The wrong password is answered with the incorrect-password dialog. The right one enables
        // the identity, which can then be chosen and appears in the settings.
        verify(settings, "wrong");
        assertTrue(dialogText().contains(settings.getString(R.string.login_pass_incorrect)));
        press(AlertDialog.BUTTON_POSITIVE);

        verify(settings, PASSWORD);
        assertTrue(identity(settings).isEnable());
        choose(settings, ROW);
        assertEquals(IDENTITY, ((TextView) settings.findViewById(R.id.settings_identity)).getText().toString());
    }

    @Test
    public void reAuthenticatingAnSsoIdentityGoesThroughTheSsoScreen() {
        host.server.addOrganization("acme.example", 7);
        MainActivity main = (MainActivity) ssoMain();
        // The link button's dialog is answered with the negative button, and host.next() takes the
        // activity this starts. That way the later host.next() sees the SSO screen.
        click(main, R.id.activity_main_button_link);
        press(AlertDialog.BUTTON_NEGATIVE);
        host.next();
        host.resume(main);
        // The identity is disabled between two resumes, and the second resume lets the app pick up
        // the timed-out state. For an identity made through SSO, that state has the reason
        // DISABLE_TIME_OUT_SSO_IDENTITY.
        host.server.disableIdentity(EMAIL, 7, "timed out", 105);
        host.resume(main);
        assertEquals(Identity.DISABLE_TIME_OUT_SSO_IDENTITY, identity(main).getDisableReason());
        SettingsFragmentActivity settings = (SettingsFragmentActivity) settings(main);

        click(settings, R.id.settings_identity_select);
        choose(settings, ROW);
        // For an SSO identity, confirming the sign-in prompt opens SSOLoginActivity instead of the
        // login and password dialog that verify answers.
        press(AlertDialog.BUTTON_POSITIVE);
        SSOLoginActivity sso = (SSOLoginActivity) host.next();
        submit(sso);
        // Returning the SSO screen's result to settings re-enables the identity.
        host.returnResult(sso, settings);

        assertTrue(identity(settings).isEnable());
        choose(settings, ROW);
        assertEquals(IDENTITY, ((TextView) settings.findViewById(R.id.settings_identity)).getText().toString());
    }

    @Test
    public void aTimedOutIdentityAsksToSignInAgainToOpenCopyOrChangeACompanyFolder() throws Exception {
        MainActivity main = SettingsJobsTest.member(this);
        SettingsJobsTest.chooseIdentity(this, main).finish();
        copyIntoNewPrivateFolder(main, "a.txt", "Work");
        host.server.disableIdentity("ann@example.com", 7, "timed out", 105);
        host.resume(main);
        String prompt = "acme.example asks you to sign in again to use the identity ann@example.com (acme.example).";

        // Three actions on the company folder each need the identity and must each show the
        // sign-in prompt: uploading report.pdf into Work, re-applying its policy, and opening
        // a.txt. dialogText() is also passed as the assertion message, so a failure shows the
        // actual text.
        tapButton(main, "report.pdf", R.id.upload_image_view);
        choose(main, "Work");
        click(main, "Select");
        assertTrue(dialogText(), dialogText().contains(prompt));
        press(AlertDialog.BUTTON_NEGATIVE);
        // Declining the prompt stops the upload, so no zipped report.pdf appears in the Dropbox
        // folder.
        assertFalse(new File(host.dropbox, "Work/report.pdf.zip").exists());

        longPress(main, "Work");
        choose(main, "Re-apply policy");
        assertTrue(dialogText(), dialogText().contains(prompt));
        press(AlertDialog.BUTTON_NEGATIVE);

        tap(main, "Work");
        tap(main, "a.txt");
        assertTrue(dialogText(), dialogText().contains(prompt));
        // Signing in again lets the opening go on: the app then starts an ACTION_VIEW intent for a
        // local file holding a.txt's content, "hello".
        SettingsJobsTest.signInAgain(this);
        Intent view = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("hello", read(new File(view.getData().getPath())));
    }

    /** A new user signs in through SSO; returns the screen that opens. */
    private Activity ssoMain() {
        SSOLoginActivity sso = ssoPage(loginScreen(), EMAIL);
        WebView page = (WebView) sso.findViewById(R.id.web_view);
        // The SSO screen must show its web view, and the page it loaded as data must contain the
        // address that was typed.
        assertTrue(page.isShown());
        assertTrue(shadowOf(page).getLastLoadData().data.contains(EMAIL));
        submit(sso);
        return host.next();
    }

    /** Login screen → SSO → the address → the SSO screen with the service's page. */
    private SSOLoginActivity ssoPage(LoginActivity login, String email) {
        // The SSO button opens a dialog asking for the address, and the latest dialog is read to
        // fill it in.
        click(login, login.getString(R.string.login_sso_button));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.email_edit_text)).setText(email);
        press(AlertDialog.BUTTON_POSITIVE);
        // The cast fails if any other activity starts, so even an unknown organisation or a
        // missing domain must first open SSOLoginActivity.
        return (SSOLoginActivity) host.next();
    }

    /** The test plays the web page: its form's submit calls the app's bridge. */
    private void submit(SSOLoginActivity sso) {
        // The bridge is registered on the web view under the name vallaVioSSOLogin; calling
        // submit(0) on it does what the page's form would.
        Object bridge = shadowOf((WebView) sso.findViewById(R.id.web_view)).getJavascriptInterface("vallaVioSSOLogin");
        ((SSOLoginActivity.JavaScriptInterface) bridge).submit(0);
        // host.idle() lets the app finish the work the bridge started, so that a following
        // host.next() sees the activity it opens.
        host.idle();
    }

    /** Settings → identity → the timed-out identity → re-authenticate → login and password. */
    private void verify(SettingsFragmentActivity settings, String password) {
        click(settings, R.id.settings_identity_select);
        choose(settings, ROW);
        // The prompt names the organisation and the identity. Its positive button opens the
        // re-authentication dialog, whose login field is already filled with the address.
        assertTrue(dialogText().contains("acme.example asks you to sign in again to use the identity " + IDENTITY));
        press(AlertDialog.BUTTON_POSITIVE);
        Dialog verify = ShadowDialog.getLatestDialog();
        assertEquals(EMAIL, ((TextView) verify.findViewById(R.id.dlg_login_edit_text)).getText().toString());
        ((TextView) verify.findViewById(R.id.dlg_password_edit_text)).setText(password);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Looks the identity up by friendly name among those offered for selection, and gives null
     * when none matches. assertNotNull catches that null, while isEnable or getDisableReason would
     * turn it into a NullPointerException.
     */
    private static Identity identity(Activity activity) {
        for (Identity identity : IdentityService.from(activity).getAllForSelect()) {
            if (IDENTITY.equals(identity.getFriendlyName())) {
                return identity;
            }
        }
        return null;
    }
}
