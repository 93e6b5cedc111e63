/*
 * Logs analytics events as single info lines under one tag, and the tests read those lines back
 * through ShadowLog to check what was reported; init only stores the token and key.
 */
package base.core.analytics;

import android.content.Context;
import android.util.Log;

import base.common.event.EventParamsHolder;

/**
 * Writes each event as one line to Android's log under the tag EventLogger. The analytics server
 * that the token and key are meant for is not part of this app.
 */
public class EventLogger {

    private static final String TAG = "EventLogger";

    private static String token;

    private static String apiKey;

    public static void init(Context context, String projectToken, String key) {
        token = projectToken;
        apiKey = key;
    }

    /**
     * Params may be null.
     */
    public static void logAppEvent(Context context, String event, String packageName,
                                   EventParamsHolder.EventParams params) {
        // Example: boot_completed with null params gives event=boot_completed package=PKG, and
        // params {a=1} would append params={a=1}.
        Log.i(TAG, "event=" + event + " package=" + packageName
                + (params == null ? "" : " params=" + params));
    }

    public static void logEvent(Context context, String category, String action) {
        // Uses the same line format but has no package, e.g. category=wallpaper_button
        // action=install_click.
        Log.i(TAG, "category=" + category + " action=" + action);
    }
}
