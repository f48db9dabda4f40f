/*
 * Drives the app under Robolectric through JobTest's helpers and the fake server on host to check
 * the settings screen, choosing the organisation identity, uploading diagnostics, outbound links
 * and the secure view an organisation policy enforces. Tests put files in host.dropbox, change
 * organisations, members and policies on host.server, then call host.resume so the app picks those
 * changes up. The static helpers member, chooseIdentity and signInAgain take a JobTest argument so
 * they can run without this instance. Their order matters: member must run before chooseIdentity,
 * and a private folder belongs to the organisation only if the identity was chosen before the
 * folder was made.
 */
package com.vallavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.model.Policy;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.PDFViewActivity;
import com.vallavio.ui.activity.SettingsFragmentActivity;
import com.vallavio.ui.activity.WebKitActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Settings, the current identity, diagnostics, links, and the secure view a company can enforce. */
public class SettingsJobsTest extends JobTest {
    /**
     * Label of the organisation identity in the settings screen; rows of the identity dialog add
     * the organisation in parentheses once more, which is why choose is given MEMBER +
     * "(acme.example)".
     */
    private static final String MEMBER = "ann@example.com (acme.example)";

    @Test
    public void settingsShowTheAccount() {
        MainActivity main = linked("ann@example.com");
        Activity settings = settings(main);
        assertEquals(SettingsFragmentActivity.class, settings.getClass());
        List<String> texts = AppHost.texts(settings);
        // containsAll ignores order and any other texts on the screen, so only the account
        // address, the linked folder's name, the version and the display name must be present.
        assertTrue(texts.toString(), texts.containsAll(List.of("ann@example.com", host.dropbox.getName(), "1.0", "Ann Smith")));
    }

    @Test
    public void theChosenIdentityOwnsNewPrivateFolders() throws Exception {
        MainActivity main = member(this);
        Activity settings = chooseIdentity(this, main);
        assertTrue(AppHost.texts(settings).contains(MEMBER));
        // Settings is finished first so that the main activity is the one driven next.
        settings.finish();
        copyIntoNewPrivateFolder(main, "report.pdf", "Work");
        // The .nCryptedBox policy file written into the new folder names the organisation chosen
        // in settings, which shows the folder belongs to that identity.
        String policy = read(new File(host.dropbox, "Work/.nCryptedBox"));
        assertTrue(policy, policy.contains("<organization-friendly-name>acme.example</organization-friendly-name>"));
    }

    @Test
    public void aTimedOutIdentityIsGreyedAndChosenAfterSigningInAgain() throws Exception {
        MainActivity main = member(this);
        host.server.disableIdentity("ann@example.com", 7, "signed out", 105);
        // The server-side change reaches the app only after this resume.
        host.resume(main);
        Activity settings = settings(main);
        click(settings, R.id.settings_identity_select);
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        // Row 0 is the personal identity and row 1 the organisation one, as chooseIdentity's
        // dialog text shows; row 1 is drawn disabled while the identity is disabled.
        assertFalse(list.getAdapter().getView(1, null, list).isEnabled());
        // Choosing the greyed identity does not switch to it but prompts for sign-in; the same
        // choice only succeeds after signInAgain.
        choose(settings, MEMBER + "(acme.example)");
        assertTrue(dialogText(), dialogText().contains("acme.example asks you to sign in again to use the identity " + MEMBER + "."));
        signInAgain(this);
        choose(settings, MEMBER + "(acme.example)");
        assertTrue(AppHost.texts(settings).contains(MEMBER));
    }

    @Test
    public void uploadsDiagnosticsOrSaysItCouldNot() {
        Activity settings = settings(linked("ann@example.com"));
        uploadDiagnostics(settings);
        assertEquals("Diagnostics sent.", toast());
        // The newest upload the server received must carry a log mentioning AssociateOperation.
        Map<String, byte[]> upload = host.server.getUploads().get(host.server.getUploads().size() - 1);
        assertTrue(new String(upload.get("file"), StandardCharsets.UTF_8).contains("AssociateOperation"));
        // With the server stopped, the same steps must end in the failure toast instead.
        host.server.stop();
        uploadDiagnostics(settings);
        assertEquals("Diagnostics could not be sent.", toast());
    }

    @Test
    public void opensTermsAndLearnMoreAndThanksForFeedback() {
        MainActivity main = linked("ann@example.com");
        click(main, R.id.sliding_menu_feedback);
        assertEquals("Five Stars feedback was sent ;)) Thanks", toast());
        click(main, R.id.sliding_menu_offline_files);
        click(main, R.id.empty_stared_files_learn_more_text_view);
        // viewed consumes the next started activity, so each link check must follow the click that
        // launched it.
        assertEquals("https://support.example/hc/en-us/sections/200438987-Access-Files-Offline-", viewed());
        menu(main, R.id.activity_main_menu_settings);
        Activity settings = host.next();
        click(settings, R.id.settings_terms);
        assertEquals("https://www.vendor-site.example/privacy-terms/", viewed());
    }

    @Test
    public void aPdfOfASecureViewCompanyOpensFromThePortal() throws Exception {
        MainActivity main = secureViewFolder("report.pdf");
        tap(main, "report.pdf");
        assertTrue(dialogText(), dialogText().contains("The secure view for acme.example needs access to your Dropbox. Allow it?"));
        answerPortal(main, true);
        Activity pdf = host.next();
        assertEquals(PDFViewActivity.class, pdf.getClass());
        // until keeps checking until the PDF view reports its single page.
        until(() -> AppHost.texts(pdf).contains("PDF document, 1 page"));
    }

    @Test
    public void otherSecureViewFilesOpenInAWebViewUnlessThePortalRefuses() throws Exception {
        MainActivity main = secureViewFolder("a.txt");
        tap(main, "a.txt");
        answerPortal(main, true);
        Activity web = host.next();
        assertEquals(WebKitActivity.class, web.getClass());
        // The WebKitActivity's content holds one WebView; its last loaded URL is a served address
        // ending in the file name, and fetching it returns the file's text.
        String url = shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/a.txt"));
        assertEquals("hello", read(url));

        web.finish();
        // Removing the identity on the server makes the next open of the same file end in a
        // refusal dialog.
        host.server.disableIdentity("ann@example.com", 7, "removed", 0);
        tap(main, "a.txt");
        assertTrue(dialogText(), dialogText().contains("Access to this file is not allowed."));
    }

    /** ann@example.com, a member of the organisation 7 (acme.example), whose Dropbox holds report.pdf and a.txt. */
    static MainActivity member(JobTest test) throws Exception {
        // A PDF header plus one page object, enough for the viewer to report one page.
        test.put("report.pdf", "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n");
        test.put("a.txt", "hello");
        test.host.server.addOrganization("acme.example", 7);
        MainActivity main = test.linked("ann@example.com");
        // The account is linked before it joins the organisation, so the resume below is needed
        // for the app to see the membership.
        test.host.server.joinOrganization("ann@example.com", 7);
        test.host.resume(main);
        return main;
    }

    /** Settings → Identity → the company identity. */
    static Activity chooseIdentity(JobTest test, MainActivity main) {
        Activity settings = test.settings(main);
        test.click(settings, R.id.settings_identity_select);
        // The dialog lists the personal identity first and the organisation identity second.
        assertTrue(dialogText(), dialogText().contains("Ann Smith(ann@example.com)\n" + MEMBER + "(acme.example)"));
        test.choose(settings, MEMBER + "(acme.example)");
        return settings;
    }

    /** Answers the sign-in dialog of a re-authentication. */
    static void signInAgain(JobTest test) {
        // The first positive press accepts the re-authentication prompt and opens the login
        // dialog; its fields are filled before the second press submits them.
        test.press(AlertDialog.BUTTON_POSITIVE);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_login_edit_text)).setText("ann@example.com");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_password_edit_text)).setText(PASSWORD);
        test.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The file in the company's private folder Work, whose company then enforces the secure view. */
    private MainActivity secureViewFolder(String file) throws Exception {
        MainActivity main = member(this);
        // The identity is chosen before the folder is made so the folder belongs to the
        // organisation; the policy set afterwards reaches the app through host.resume.
        chooseIdentity(this, main).finish();
        copyIntoNewPrivateFolder(main, file, "Work");
        host.server.setPolicy(7, Policy.TYPES.mobile.name(), "enforce-secure-view-mobile", "true");
        host.resume(main);
        tap(main, "Work");
        return main;
    }

    private void uploadDiagnostics(Activity settings) {
        // Clearing old toasts makes until wait for this upload's result rather than one from an
        // earlier call.
        ShadowToast.reset();
        click(settings, R.id.settings_upload_diagnostic);
        assertTrue(dialogText().contains("Send diagnostic logs to support?"));
        press(AlertDialog.BUTTON_POSITIVE);
        // String.valueOf turns a missing toast into the text "null", so polling goes on instead of
        // throwing.
        until(() -> String.valueOf(toast()).startsWith("Diagnostics"));
    }

    private String viewed() {
        // Takes the next activity the application started off its queue, so consecutive calls see
        // successive launches.
        Intent intent = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static String read(String url) throws Exception {
        // Opens the address with the standard URL connection and decodes the whole body as UTF-8.
        return new String(new URL(url).openConnection().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
