/*
 * Checks, launches and shows store pages for packages; storePage and openStore are package-private
 * so EmojiInstaller can add parameters before the intent is sent.
 */
package base.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class PackageUtils {

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Finding package info is the whole test; NameNotFoundException means the package is
            // not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns false when the package is null or has no launch intent.
     */
    public static boolean launchApp(Context context, String packageName) {
        Intent intent = packageName == null ? null
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // activity, and callers may pass such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public static void openPackageStore(Context context, String packageName) {
        openStore(context, storePage(packageName).build());
    }

    /**
     * market://details?id=PACKAGE
     */
    static Uri.Builder storePage(String packageName) {
        return new Uri.Builder().scheme("market").authority("details")
                .appendQueryParameter("id", packageName);
    }

    static void openStore(Context context, Uri page) {
        Intent intent = new Intent(Intent.ACTION_VIEW, page);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
