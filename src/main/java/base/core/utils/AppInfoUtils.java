/*
 * Looks up version codes through PackageManager, both for this app and for the package of the
 * system's default input method, with -1 standing for no package.
 */
package base.core.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class AppInfoUtils {

    /**
     * The package of the current default input method, or null when none is set.
     */
    public static String getKeyboardPackageName(Context context) {
        // The setting holds a flattened component such as com.example.keyboard/.Ime, and
        // unflattenFromString returns null when there is no slash, so a malformed value also ends
        // in null.
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        ComponentName component = id == null ? null : ComponentName.unflattenFromString(id);
        return component == null ? null : component.getPackageName();
    }

    public static int getAppVersion(Context context) {
        // In the tests this gives 34, which App stores as last_version and reports as app_version.
        return getVersionCode(context, context.getPackageName());
    }

    public static int getKeyboardVersion(Context context, String packageName) {
        // Pass getKeyboardPackageName's result straight in: a null from it yields -1 rather than
        // an exception.
        return getVersionCode(context, packageName);
    }

    /**
     * -1 when the package is null or not installed.
     */
    private static int getVersionCode(Context context, String packageName) {
        if (packageName == null) {
            return -1;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
