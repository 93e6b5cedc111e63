/*
 * Sets up the preview view on create and points both of its install actions at applyTheme. Resume
 * and pause are passed on to the view so that its visibility and finger follow the lifecycle.
 */
package com.bralerix.plugin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import base.core.utils.AppInfoUtils;
import base.core.utils.PackageUtils;
import storage.prefs.core.util.PrefsUtils;

import com.ikeyboard.theme.galaxy.wild.wolf.R;
import com.bralerix.plugin.view.PreviewThemeView;

/**
 * The launcher screen: the theme's preview and the steps to apply it.
 */
public class MainActivity extends Activity {

    private PreviewThemeView previewView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        previewView = (PreviewThemeView) findViewById(R.id.preview);
        previewView.ensureKeyboardPreview();
        previewView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
        // The source extra may be absent, and the view then gets null; splash makes the finger
        // point at the icon, as MainScreenTest checks.
        previewView.setSource(getIntent().getStringExtra("source"));
        // One listener serves both the install button and the preview area, so both open the
        // keyboard.
        View.OnClickListener applyTheme = v -> applyTheme();
        previewView.setOnInstallListener(applyTheme);
        previewView.setOnPreviewInstallListener(applyTheme);
    }

    /**
     * Opens the keyboard app, where the theme is applied, and marks the step done.
     */
    private void applyTheme() {
        // A null keyboard package makes launchApp return false, so nothing starts and apply_kb
        // stays false.
        if (PackageUtils.launchApp(this, AppInfoUtils.getKeyboardPackageName(this))) {
            // Set only after a launch succeeds; on the next resume the finger moves on to the
            // wallpaper step.
            PrefsUtils.putBoolean(this, "apply_kb", true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so changes made while the screen was away, such as an installed
        // package or apply_kb being set, show at once.
        previewView.updateInstallVisibility();
        previewView.restartFingerAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        previewView.pausePreview();
        previewView.stopPreview();
    }
}
