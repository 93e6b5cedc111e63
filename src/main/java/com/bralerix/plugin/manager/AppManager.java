package com.bralerix.plugin.manager;

import android.content.Context;

public class AppManager {

    private static final AppManager INSTANCE = new AppManager();

    private Context context;

    public static AppManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context; call after App has set it.
     */
    public void init() {
        context = App.getAppContext();
    }
}
