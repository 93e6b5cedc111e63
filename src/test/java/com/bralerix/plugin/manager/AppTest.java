/*
 * Tests App's start work through the application Robolectric creates for each test, whose onCreate
 * has already run on empty preferences. It covers the launch event and stored version, the
 * migration, the worker thread, the memory callbacks and the two receivers' events.
 */
package com.bralerix.plugin.manager;

import static com.bralerix.plugin.TestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.bralerix.plugin.TestSupport;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import storage.prefs.core.util.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String PACKAGE = "com.ikeyboard.theme.galaxy.wild.wolf";

    /**
     * Robolectric builds the application class named in the manifest, so this cast holds.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void firstStartLogsTheLaunchAndStoresTheVersion() {
        // Parameters appear in insertion order; kbd_version is -1 because no default input method
        // is set, so the keyboard package is null.
        assertEquals(List.of("event=app_launch package=" + PACKAGE + " params={name=Galaxy Wild Wolf"
                + " Keyboard Theme, app_version=34, kbd_version=-1}"), events());
        // 0 is only the fallback, so 34 shows that onCreate stored this app's version.
        assertEquals(34, PrefsUtils.getInt(app, "last_version", 0));
    }

    @Test
    public void laterStartLogsAppStartAndTheLaunchReportsTheKeyboardsVersion() throws Exception {
        // Waiting for an empty task lets the work queued at start go first, before the log is
        // cleared.
        runOnWorker(() -> { });
        ShadowLog.clear();
        app.reportLaunch();
        // With the app_launch key already stored, reportLaunch logs app_start with no parameters.
        assertEquals(List.of("event=app_start package=" + PACKAGE), events());

        TestSupport.installApp("com.example.keyboard", 7);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.example.keyboard/.Ime");
        // Removing the key makes reportLaunch treat the start as a first launch again, and the
        // keyboard's version is reported.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("app_launch").commit();
        ShadowLog.clear();
        app.reportLaunch();
        assertTrue(events().get(0), events().get(0).endsWith("kbd_version=7}"));
    }

    @Test
    public void migrationClearsTheStepsOnlyWithoutAStoredVersion() {
        PrefsUtils.putBoolean(app, "apply_kb", true);
        PrefsUtils.putBoolean(app, "apply_wallpaper", true);
        // A stored last_version means no migration runs, so the flags survive.
        app.onCreate();
        assertTrue(PrefsUtils.getBoolean(app, "apply_kb"));

        // Without last_version, onCreate runs LastVersionMigration and then stores the version
        // again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("last_version").commit();
        app.onCreate();
        assertFalse(PrefsUtils.getBoolean(app, "apply_kb"));
        assertFalse(PrefsUtils.getBoolean(app, "apply_wallpaper"));
        assertEquals(34, PrefsUtils.getInt(app, "last_version", 0));
    }

    @Test
    public void tasksRunOnTheWorkerThreadAndNullIsDropped() throws Exception {
        // A null task must be dropped without throwing.
        App.postTask(null);
        AtomicReference<String> thread = new AtomicReference<>();
        runOnWorker(() -> thread.set(Thread.currentThread().getName()));
        // Shows that tasks run on a thread named Worker and not on the test thread.
        assertEquals("Worker", thread.get());
    }

    @Test
    public void lowAndTrimMemoryClearGlidesBitmaps() {
        BitmapPool pool = Glide.get(app).getBitmapPool();
        pool.put(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        app.onLowMemory();
        // The pool no longer gives back the bitmap put into it, so onLowMemory emptied it; the
        // same must then hold for TRIM_MEMORY_COMPLETE.
        assertNull(pool.get(10, 10, Bitmap.Config.ARGB_8888));

        pool.put(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(pool.get(10, 10, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void bootAndPackageInstallAreLogged() {
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The scheme-specific part of the data URI becomes the package in the event.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        // Receivers get the broadcasts on the main looper, so nothing is logged until the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("event=boot_completed package=" + PACKAGE,
                "event=package_install package=com.example.app"), events());
    }

    private static void runOnWorker(Runnable task) throws InterruptedException {
        // Counted down only after the task returns, so if the task throws or the worker never runs
        // it, the 5-second wait fails the test.
        CountDownLatch done = new CountDownLatch(1);
        App.postTask(() -> {
            task.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
