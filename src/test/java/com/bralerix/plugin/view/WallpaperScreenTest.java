/*
 * Robolectric tests for WallpaperActivity, run with native graphics so real bitmaps are decoded
 * and compared by width. The first test checks the wallpaper file the activity saves, the images
 * it shows, and what the install button does. The second test clicks the promotion before and
 * after the promoted package is installed. It also checks finger visibility across pause and
 * resume, and the exact analytics events both clicks produce.
 */
package com.bralerix.plugin.view;

import static com.bralerix.plugin.TestSupport.events;
import static com.bralerix.plugin.TestSupport.fingerBelow;
import static com.bralerix.plugin.TestSupport.installApp;
import static com.bralerix.plugin.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import storage.prefs.core.util.PrefsUtils;

import com.bralerix.plugin.activity.WallpaperActivity;
import com.ikeyboard.theme.galaxy.wild.wolf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperScreenTest {

    /**
     * Package of the promoted app; installing it mid-test switches the promotion from a referrer
     * link to a plain store link.
     */
    private static final String WALLPAPER_APP = "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() drives the activity through create, start and resume; settle() runs before callers
     * read any view.
     */
    private ActivityController<WallpaperActivity> open() throws InterruptedException {
        ActivityController<WallpaperActivity> controller = Robolectric.buildActivity(WallpaperActivity.class).setup();
        settle();
        return controller;
    }

    @Test
    public void savesShowsAndSetsTheThemesWallpaper() throws Exception {
        WallpaperActivity activity = open().get();
        // The activity is expected to have already written wallpaper.jpg into the app's external
        // files directory; only its 160-pixel width is checked.
        Bitmap saved = BitmapFactory.decodeFile(new File(app.getExternalFilesDir(null), "wallpaper.jpg").getPath());
        assertEquals(160, saved.getWidth());
        assertNotNull(((ImageView) activity.findViewById(R.id.keyboard_screenshot)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_bg_blur)).getDrawable());
        assertEquals(R.id.description, fingerBelow(activity.findViewById(R.id.finger)));

        // One click must set the same 160-wide bitmap as the system wallpaper, store
        // apply_wallpaper as true and finish the activity.
        activity.findViewById(R.id.install).performClick();
        assertEquals(160, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertTrue(PrefsUtils.getBoolean(app, "apply_wallpaper"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promotionsOpenTheStoreWithAReferrerWhileMissingAndWithoutOnceInstalled() throws Exception {
        ActivityController<WallpaperActivity> controller = open();
        View promotion = controller.get().findViewById(R.id.wallpaperPromotionLayout);
        ShadowLog.clear();
        promotion.performClick();
        // While the package is missing, the started page carries a referrer naming the source and
        // medium.
        Uri page = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("utm_source=emojitheme&utm_medium=keyboard_button_set_wall", page.getQueryParameter("referrer"));

        installApp(WALLPAPER_APP, 1);
        View wallpaperView = controller.get().findViewById(R.id.wallpaper_view);
        ViewGroup content = (ViewGroup) wallpaperView.getParent();
        // Removing and re-adding the view replays its detach and attach callbacks, now with the
        // package installed.
        content.removeView(wallpaperView);
        content.addView(wallpaperView);
        View finger = controller.get().findViewById(R.id.finger);
        controller.pause();
        // INVISIBLE while paused keeps the finger's layout space, unlike GONE.
        assertEquals(View.INVISIBLE, finger.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, finger.getVisibility());
        // Advances the main looper clock 300 ms so posts delayed within that window run before the
        // ad tag is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, controller.get().findViewById(R.id.wallpaperPromotionAdTagTV).getVisibility());
        promotion.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        // Once installed, the store URI carries only the package id, with no referrer.
        assertEquals(Uri.parse("market://details?id=" + WALLPAPER_APP), store.getData());
        // Exact equality means the two clicks logged these events in this order, the first as
        // install_click and the second as start_click, and nothing else was logged.
        assertEquals(List.of("category=wallpaper_button_set_wall action=install_click",
                "category=wallpaper_button_set_wall action=start_click"), events());
    }
}
