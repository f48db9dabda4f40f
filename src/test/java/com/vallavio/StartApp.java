/*
 * Starts the app once, as a user would from the launcher, against the test host's web service and
 * Dropbox folder. It prints each screen's texts and saves a screenshot of it under target. The
 * splash's dialog is declined with its negative button, which must lead to the login screen.
 * Robolectric's native graphics mode makes the views actually drawn, which the screenshot check
 * relies on.
 */
package com.vallavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.vallavio.ui.activity.LoginActivity;
import com.vallavio.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start: launches the app's launcher activity as Android would, with the web service and
 * Dropbox stand-ins, and prints and photographs the screens it reaches.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().start();
        System.out.println("Web service stand-in at " + host.baseUrl + ", Dropbox folder " + host.dropbox);
        // An ACTION_MAIN intent in the launcher category, as the home screen sends, so the splash
        // screen starts as it would on a device.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app(), SplashActivity.class);
        Activity splash = host.launch(SplashActivity.class, launcher);
        show(splash, "start-splash");

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        Activity login = host.next();
        show(login, "start-login");
        assertEquals(LoginActivity.class, login.getClass());
        // A screenshot file longer than zero bytes shows that the login screen was drawn.
        assertTrue(new File("target/start-login.png").length() > 0);
        host.stop();
    }

    /**
     * Prints the activity's simple class name and every text on the screen, then writes
     * target/<name>.png.
     */
    private static void show(Activity activity, String name) throws Exception {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : AppHost.texts(activity)) {
            System.out.println("  " + text);
        }
        File png = new File("target/" + name + ".png");
        AppHost.screenshot(activity, png);
        System.out.println("  screenshot: " + png);
    }
}
