/*
 * Gives each test a fresh, process-like start and makes the moves Android would make for the app.
 * start clears the listed static fields, resets the native client, makes a temporary Dropbox
 * folder that it publishes through the dropbox.stub.root system property, and starts the
 * WebServiceStub; stop shuts the stub and the services down. launch, next, resume and returnResult
 * move activities through their lifecycles and then call idle. idle drains the main looper,
 * creates or reuses a controller for each started service, and polls the services' loopers and
 * pending counts until five passes in a row find nothing to do. texts, find and screenshot read
 * what is on screen.
 */
package com.vallavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.stubs.server.WebServiceStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part, as Android plays it for the app: it starts the web service stand-in and points the
 * Dropbox stand-in at a folder of its own, launches activities, creates and starts each service the
 * app starts, and idles the main looper until the app's background work has come back to the screen.
 */
public class AppHost {
    /** Static state the app keeps for its process; a new test is a new process. */
    private static final String[][] PROCESS_STATE = {
            {"com.vallavio.requestmanager.CloudProviderRequestManager", "sInstance"},
            {"com.vallavio.cloudprovider.dropbox.DropboxCloudProvider", "sInstance"},
            {"com.vallavio.dao.DaoNCryptedBox", "instance"},
            {"com.vallavio.dao.CloudFileService", "instance"},
            {"com.vallavio.util.Contacts", "sInstance"},
            {"com.vallavio.dao.DaoPolicyService", "instance"},
            {"com.vallavio.util.CookieCleaner", "sCookieCleaner"},
            {"com.vallavio.util.FileUtil", "sCacheDirectory"},
            {"com.vallavio.util.FileUtil", "sProjectDirectory"},
            {"com.vallavio.util.FileUtil", "sAuditDirectory"},
            {"com.vallavio.util.FileUtil", "sFavoriteDirectory"},
            {"com.vallavio.util.FileUtil", "sMailDirectory"},
    };

    /**
     * Built with port 0; start returns the base URL that baseUrl keeps and tests put in front of
     * API paths.
     */
    public final WebServiceStub server = new WebServiceStub(0);
    public String baseUrl;
    public File dropbox;
    /**
     * One controller per service class, reused until the service stops itself, so repeated starts
     * reach the same instance as on a device.
     */
    private final Map<Class<?>, ServiceController<?>> mServices = new HashMap<Class<?>, ServiceController<?>>();
    /**
     * The intent each activity was launched with; returnResult needs it to match a result to its
     * request.
     */
    private final Map<Activity, Intent> mStartedWith = new HashMap<Activity, Intent>();
    /**
     * Keyed by activity instance, so resume can drive the lifecycle of an activity launched
     * earlier.
     */
    private final Map<Activity, ActivityController<?>> mControllers = new HashMap<Activity, ActivityController<?>>();
    /**
     * Start ids keep rising across all services, beginning at 1.
     */
    private int mStartId;

    public AppHost start() throws Exception {
        for (String[] classAndField : PROCESS_STATE) {
            Field field = Class.forName(classAndField[0]).getDeclaredField(classAndField[1]);
            field.setAccessible(true);
            // Non-static fields are skipped because there is no instance to clear them on.
            if (Modifier.isStatic(field.getModifiers())) {
                field.set(null, null);
            }
        }
        com.vallavio.nativelib.NccClientAndroid.uninstall("");
        // A new temporary folder per test keeps Dropbox files from carrying over between tests.
        dropbox = Files.createTempDirectory("dropbox").toFile();
        System.setProperty("dropbox.stub.root", dropbox.getAbsolutePath());
        baseUrl = server.start();
        return this;
    }

    public void stop() {
        server.stop();
        // destroy runs each service's onDestroy, which for an IntentService quits its worker
        // looper.
        for (ServiceController<?> controller : mServices.values()) {
            controller.destroy();
        }
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as the launcher or another app would, and brings it to the screen. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible before
        // idle runs its posted work.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mStartedWith.put(controller.get(), intent);
        mControllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /**
     * Starts the activity the app last asked for (as Android would), or returns null when it asked
     * for none.
     */
    public Activity next() {
        // getNextStartedActivity removes the intent from the queue, so each requested start is
        // launched only once.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Implicit intents, such as a view of a web link, have no component and are not launched.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user comes back to an activity that another one covered. */
    public void resume(Activity activity) {
        // Runs the full covered-then-uncovered sequence, so both onRestart and onResume code run.
        mControllers.get(activity).pause().stop().restart().start().resume();
        idle();
    }

    /** Hands the result that a finished activity set back to the activity that started it. */
    public void returnResult(Activity finished, Activity caller) {
        // The request is identified by the intent the finished activity was launched with, as
        // recorded by launch.
        shadowOf(caller).receiveResult(mStartedWith.get(finished), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /**
     * Runs what the app set going: the services it started and the results posted back to the
     * main thread, until all has been quiet for a while.
     */
    public void idle() {
        // The loop gives up after 20 seconds and returns without failing if work never settles.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Five quiet passes of 20 ms each, about 100 ms, must follow the last sign of work,
        // because background threads can post results after a brief lull.
        while (quiet < 5 && System.currentTimeMillis() < end) {
            // Read before idling, so work that was waiting on the main looper marks this pass busy
            // even though idle drains it.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each started service is created or reused and given its command at once, and any
            // start counts as work.
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            for (ServiceController<?> controller : mServices.values()) {
                busy |= isWorking(controller.get());
            }
            quiet = busy ? 0 : quiet + 1;
            sleep(20);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startService(Intent intent) {
        try {
            Class cls = Class.forName(intent.getComponent().getClassName());
            ServiceController controller = mServices.get(cls);
            // A service that called stopSelf is built afresh, as Android would create a new
            // instance.
            if (controller == null || shadowOf((Service) controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService(cls, intent).create();
                mServices.put(cls, controller);
            }
            // withIntent sets the intent that startCommand delivers, with flags 0 and the next
            // start id.
            controller.withIntent(intent).startCommand(0, ++mStartId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean isWorking(Service service) {
        try {
            // Only IntentService and RequestService are inspected; any other service is never
            // reported busy.
            if (service instanceof IntentService) {
                // Its worker thread is busy until onHandleIntent has returned, and a thread of its
                // own (FolderPolicyService's progress) until it has handled what it was sent.
                boolean busy = isBusy(service, IntentService.class.getDeclaredField("mServiceLooper"));
                for (Field field : service.getClass().getDeclaredFields()) {
                    // Any Looper field the concrete class declares counts too; fields of
                    // intermediate superclasses are not scanned.
                    busy |= field.getType() == Looper.class && isBusy(service, field);
                }
                return busy;
            }
            if (!(service instanceof RequestService)) {
                return false;
            }
            Field pending = RequestService.class.getDeclaredField("mPending");
            pending.setAccessible(true);
            // mPending counts requests the RequestService has not finished, so any value above
            // zero means busy.
            return pending.getInt(service) > 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean isBusy(Service service, Field looper) throws IllegalAccessException {
        looper.setAccessible(true);
        return !shadowOf((Looper) looper.get(service)).isIdle();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** The texts that show on the activity's window and on the dialog above it. */
    public static List<String> texts(Activity activity) {
        List<String> out = texts(activity.getWindow().getDecorView());
        // Only the most recent dialog is considered, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    /** The shown view whose text is the given one, or null. */
    public static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        // Only TextViews, buttons included, can match, and their whole text must equal the given
        // string.
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The search runs depth first in child order, and the first match wins.
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view is skipped together with its whole subtree.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (((TextView) v).getHint() != null) {
                out.add("[" + ((TextView) v).getHint() + "]");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Writes what shows (the activity, and a dialog above it) to a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sizes are clamped to at least 1 because Bitmap.createBitmap rejects a zero width or
        // height, which a view not yet laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Black at alpha 120 of 255 dims the activity under the dialog.
            canvas.drawARGB(120, 0, 0, 0);
            // Shifts the canvas by half the size difference to centre the dialog, so a 1080-wide
            // screen and an 800-wide dialog give 140.
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // Creates any missing parent folders before the file is opened.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
