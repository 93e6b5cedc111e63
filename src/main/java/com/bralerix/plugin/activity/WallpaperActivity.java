/*
 * Shows WallpaperInstallView and, when its install action fires, feeds the saved wallpaper file to
 * WallpaperManager, records the step in preferences and closes. Resume refreshes the promotion and
 * pause hides the finger.
 */
package com.bralerix.plugin.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.util.Log;

import storage.prefs.core.util.PrefsUtils;

import com.ikeyboard.theme.galaxy.wild.wolf.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the theme's wallpaper and sets it as the system wallpaper.
 */
public class WallpaperActivity extends Activity {

    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        wallpaperView = (WallpaperInstallView) findViewById(R.id.wallpaper_view);
        wallpaperView.setOnInstallListener(v -> setWallpaper());
    }

    /**
     * Sets the wallpaper.jpg that WallpaperInstallView saved, marks the step done and goes back.
     */
    private void setWallpaper() {
        // Must name the same directory and file name under which the view saves the picture, so
        // both sides have to change together.
        File file = new File(getExternalFilesDir(null), "wallpaper.jpg");
        // If the file does not exist yet, FileInputStream throws FileNotFoundException, which is
        // an IOException, so the screen stays open and apply_wallpaper is not set.
        try (InputStream in = new FileInputStream(file)) {
            WallpaperManager.getInstance(this).setStream(in);
            // Placed after setStream so that a failure leaves the step unmarked.
            PrefsUtils.putBoolean(this, "apply_wallpaper", true);
            finish();
        } catch (IOException e) {
            Log.w("WallpaperActivity", "wallpaper not set", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume because the promoted app may have been installed while the screen
        // was away.
        wallpaperView.refreshPromotionVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperView.hideFinger();
    }
}
