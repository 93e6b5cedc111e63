/*
 * Sets up process-wide state when the application starts. It keeps a static reference to itself
 * for getAppContext and lazily starts one background HandlerThread, whose Handler runs work passed
 * to postTask. onCreate then initializes analytics, theming and the app manager, logs a
 * first-launch or start event, registers receivers, and runs a one-time migration when no version
 * is stored. Activity lifecycle callbacks keep ActivityTracker up to date, and low-memory
 * callbacks pass straight to Glide's memory cache.
 */
package com.bralerix.plugin.manager;

import base.core.analytics.EventLogger;
import base.core.utils.AppConfig;
import base.core.utils.AppInfoUtils;
import base.theme.config.ThemeConfig;
import base.common.event.EventParamsHolder;
import base.common.ui.helper.ActivityTracker;
import storage.prefs.core.util.PrefsUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.galaxy.wild.wolf.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.LastVersionMigration;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.smartcross.app.SmartCrossInitializer;

public class App extends MultiDexApplication {

    /**
     * Assigned in onCreate, so getAppContext returns null before onCreate has run.
     */
    private static App instance;
    private static Handler workerHandler;
    private static HandlerThread workerThread;

    /**
     * A null task is ignored. Tasks go to the single worker thread, so tasks posted one after
     * another run in order. A new plain Thread is used only if getWorkerHandler returns null.
     */
    public static void postTask(Runnable task) {
        if (task == null) {
            return;
        }
        Handler handler;
        if ((handler = getWorkerHandler()) != null) {
            handler.post(task);
        } else {
            new Thread(task).start();
        }

    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Synchronized so that two first calls racing each other still create only one thread. The
     * thread is created once and is not quit here, so it lives as long as the process.
     */
    public synchronized static Handler getWorkerHandler() {
        if (null == workerThread) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }


    private void registerActivityCallbacks() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The current activity is updated only on creation, not on resume, so returning to
                // an older activity does not change it.
                ActivityTracker.add(activity);
                ActivityTracker.setCurrent(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removing destroyed activities stops the tracker from holding references to them.
                ActivityTracker.remove(activity);
            }
        });
    }

    public void reportLaunch() {
        // A missing key reads as true, so on a fresh install the launch counts as the first one.
        final boolean isFirstLaunch = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_launch", true);
        if (isFirstLaunch) {
            String kbPkgName = AppInfoUtils.getKeyboardPackageName(this);
            EventParamsHolder.EventParams params = new EventParamsHolder.EventParams();
            params.put("name", getString(R.string.app_name));
            params.put("app_version", "" + AppInfoUtils.getAppVersion(this));
            params.put("kbd_version", "" + AppInfoUtils.getKeyboardVersion(this, kbPkgName));

            EventLogger.logAppEvent(this, "app_launch", getPackageName(), params);
            // The flag is cleared on the worker thread because commit writes synchronously. Until
            // that task runs, another call would still see true and log app_launch again.
            postTask(new Runnable() {
                @Override
                public void run() {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putBoolean("app_launch", false)
                            .commit();
                }
            });

        } else {
            // Every launch after the first logs app_start with no parameters.
            EventLogger.logAppEvent(this, "app_start", getPackageName(), null);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that the initializers below, and any code they reach, can call
        // getAppContext.
        instance = this;

        new AppConfig.ConfigBuilder()
                .setEnabled(false);


        // Starts the worker thread now. The returned handler is discarded; only the side effect
        // matters.
        getWorkerHandler();
        EventLogger.init(this, "YOUR_PROJECT_TOKEN", "YOUR_API_KEY");

        SmartCrossInitializer.init(getApplicationContext());

        ThemeConfig.getInstance().init(this.getApplicationContext());
        AppManager.getInstance().init();
        // Runs after EventLogger.init because it logs through EventLogger.
        reportLaunch();
        BootReceiver.register(this);
        PackageInstallReceiver.register(this);

        // A stored 0 means no version was ever saved. For example, a fresh install reads 0,
        // migrates, then stores 34; a stored 30 skips migration and is overwritten with 34; a
        // stored 34 causes no write.
        int lastVersion = PrefsUtils.getInt(this, "last_version", 0);
        boolean firstInstall = lastVersion == 0;
        if (firstInstall) {
            new LastVersionMigration(this).migrate();
        }
        // 34 is the current version code
        if (34 != lastVersion) {
            PrefsUtils.putInt(this, "last_version", 34);
        }
        registerActivityCallbacks();
    }

    public void onLowMemory() {
        super.onLowMemory();
        // Releases Glide's in-memory bitmap cache when the system reports low memory. onTrimMemory
        // below passes the trim level on so Glide can decide how much to drop.
        Glide.get(this).clearMemory();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }

}
