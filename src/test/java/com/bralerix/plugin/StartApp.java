/*
 * Runs the app's real start inside a test. It resolves the launcher activity through the package
 * manager and drives it to the resumed state. It then lets pending work finish and prints every
 * visible text, the logged events and a PNG of the window.
 */
package com.bralerix.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does (App from the manifest, the launcher activity from the package's
 * launch intent), prints the texts on the screen and the events logged, and saves the screen to
 * target/screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolving through the launch intent picks whichever activity the manifest marks as
        // launcher, rather than a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Image loading and blurring finish on other threads; without settling, the screen and the
        // log would show a half-built state.
        TestSupport.settle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(screen);
        System.out.println("Events:");
        for (String event : TestSupport.events()) {
            System.out.println("  " + event);
        }
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            TestSupport.drawn(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // INVISIBLE and GONE both stop the walk and hide the view's whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and RippleTextView are TextViews too, so their labels are printed as well.
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
