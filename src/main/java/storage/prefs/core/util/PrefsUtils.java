/*
 * Wraps the app's default SharedPreferences; the step flags apply_kb and apply_wallpaper and the
 * stored last_version all go through here.
 */
package storage.prefs.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default shared preferences.
 */
public class PrefsUtils {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        // apply updates memory at once and writes to disk later, so a read right after sees the
        // new value.
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * False when the key is absent.
     */
    public static boolean getBoolean(Context context, String key) {
        // A key cleared to false and a missing key read the same.
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
