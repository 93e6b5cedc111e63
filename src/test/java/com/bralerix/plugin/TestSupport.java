/*
 * Shared helpers for the Robolectric tests. settle lets background loads land on the main looper,
 * and events reads back EventLogger's lines. installApp fakes an installed, launchable package,
 * drawn renders a view, and fingerBelow reads the finger's layout anchor.
 */
package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class TestSupport {

    /**
     * Runs the main looper while Glide's threads load and blur the images.
     */
    public static void settle() throws InterruptedException {
        // Thirty rounds of 50 ms on the paused main looper's clock with 20 ms real sleeps: 1.5 s
        // of looper time and about 0.6 s of wall time. The sleeps give other threads room to post
        // results, which the next round then runs.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    public static List<String> events() {
        List<String> events = new ArrayList<>();
        // Returned in log order and filtered by tag only, so tests clear ShadowLog first when they
        // want just their own events.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) {
            events.add(item.msg);
        }
        return events;
    }

    /**
     * Installs a package with a launcher activity.
     */
    public static void installApp(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // getPackageInfo reads this back, so AppInfoUtils reports this number, e.g. kbd_version=7.
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // A MAIN/LAUNCHER activity makes getLaunchIntentForPackage return an intent, so
        // PackageUtils.launchApp succeeds.
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    public static Bitmap drawn(View view) {
        // The view must be laid out, because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The id of the view that the finger is placed below.
     */
    public static int fingerBelow(View finger) {
        // Returns the anchor id of the BELOW rule, or 0 when the finger has no BELOW rule; the
        // cast needs RelativeLayout parameters.
        return ((RelativeLayout.LayoutParams) finger.getLayoutParams()).getRules()[RelativeLayout.BELOW];
    }
}
