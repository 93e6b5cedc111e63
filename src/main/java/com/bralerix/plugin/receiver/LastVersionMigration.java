package com.bralerix.plugin.receiver;

import android.content.Context;

import storage.prefs.core.util.PrefsUtils;

/**
 * Run by App when no version is stored: clears the step flags that an earlier install left, so
 * the finger starts again from the first step.
 */
public class LastVersionMigration {

    private final Context context;

    public LastVersionMigration(Context context) {
        this.context = context;
    }

    public void migrate() {
        PrefsUtils.putBoolean(context, "apply_kb", false);
        PrefsUtils.putBoolean(context, "apply_wallpaper", false);
    }
}
