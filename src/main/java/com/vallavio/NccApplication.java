/*
 * Prepares process-wide state at startup in a fixed order: first the build state, then ACRA crash
 * reporting with the app's own report sender, then the storages, and last the service base URL,
 * read back from storage in QA and debug-production builds. It also keeps a static list of
 * activities, filled with push and emptied with pop, so that finishAll can close them all
 * together.
 */
package com.vallavio;

import android.app.Activity;
import android.app.Application;

import com.vallavio.config.WSConfig;
import com.vallavio.reportsender.NccReportSender;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.D;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Sets up what the rest of the app expects to be ready (build state, crash reports, storages) and
 * keeps the live activities so they can all be closed at once.
 */
@ReportsCrashes(formKey = "")
public class NccApplication extends Application {

    /**
     * The app version sent to the server; equal to the manifest's versionName.
     */
    public static final String VERSION = "1.0";

    /**
     * Guarded by the class lock, because push, pop and finishAll are all static synchronized.
     */
    private static final List<Activity> sActivities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        // A QA build: logs go to Logcat and the login screen offers the server choice.
        // Set before anything reads it, as WSConfig reads the state once when it loads.
        D.setState(D.State.RELEASE_FOR_QA.name());

        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new NccReportSender(this));

        LocalStorage.init(this);
        KeyStorage.init();
        // The server chosen on the login screen stays in use when the app starts again signed in.
        if (D.getState() == D.State.RELEASE_FOR_QA || D.getState() == D.State.DEBUG_PRODUCTION) {
            // Reads LocalStorage, so it must stay after LocalStorage.init above.
            WSConfig.BASE = LocalStorage.getInstance().getUrl();
        }
    }

    public static synchronized void push(Activity activity) {
        sActivities.add(activity);
    }

    public static synchronized void pop(Activity activity) {
        sActivities.remove(activity);
    }

    /**
     * Finishes every activity pushed and not yet popped.
     */
    public static synchronized void finishAll() {
        // Iterates over a copy, so a pop made while an activity finishes cannot change the list
        // during the loop.
        for (Activity activity : new ArrayList<Activity>(sActivities)) {
            activity.finish();
        }
    }
}
