/*
 * Once register runs, each package-added broadcast reaches onReceive, which logs the new package's
 * name through EventLogger.
 */
package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import base.core.analytics.EventLogger;

/**
 * Logs the event package_install with the name of each package that is installed.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: data URI, so without this scheme the filter
        // would match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The logged name is the part of the URI after package:.
        EventLogger.logAppEvent(context, "package_install", intent.getData().getSchemeSpecificPart(), null);
    }
}
