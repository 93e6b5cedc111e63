/*
 * Drives MainActivity's preview screen in tests. open builds the activity with a source extra and
 * settles, and each test then checks one area: the blurred background, the typed line, the ripple,
 * the apply and wallpaper actions, the promotion links, PreviewThemeView's setters, and the
 * finger's path through the steps.
 */
package com.bralerix.plugin.view;

import static com.bralerix.plugin.TestSupport.drawn;
import static com.bralerix.plugin.TestSupport.events;
import static com.bralerix.plugin.TestSupport.fingerBelow;
import static com.bralerix.plugin.TestSupport.installApp;
import static com.bralerix.plugin.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import base.media.image.bitmap.BitmapBlur;
import base.media.image.bitmap.BitmapSaver;
import storage.prefs.core.util.PrefsUtils;

import com.bralerix.plugin.activity.MainActivity;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /**
     * The promoted wallpaper app; installing it switches the promotion from the store to opening
     * the app and moves the finger past the wallpaper step.
     */
    private static final String WALLPAPER_APP = "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k";

    /**
     * Once this package is installed, the finger returns to the icon and apply_wallpaper is
     * cleared.
     */
    private static final String LAUNCHER_APP = "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher";

    /**
     * The text the preview types; every frame must show a prefix of it.
     */
    private static final String LINE = "The wild wolf howls at the galaxy";

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> controller;

    private PreviewThemeView view;

    private void open(String source) throws InterruptedException {
        // setup runs the lifecycle up to resume, so onResume has already restarted the finger by
        // the time settle begins.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("source", source)).setup();
        view = controller.get().findViewById(R.id.preview);
        settle();
    }

    private <T extends View> T find(int id) {
        return view.findViewById(id);
    }

    private static Bitmap bitmapOf(ImageView image) {
        // Casts, so an image view holding a drawable that is not a bitmap fails the test with
        // ClassCastException.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private void assertBackgroundIsTheBlurredScreenshot() {
        Bitmap screenshot = bitmapOf(find(R.id.keyboard_screenshot));
        // The blur radius here must match the one the screen uses; the second check rules out a
        // background that is the unblurred picture.
        assertTrue(BitmapBlur.blur(screenshot, 25).sameAs(bitmapOf(find(R.id.iv_bg_blur))));
        assertFalse(screenshot.sameAs(bitmapOf(find(R.id.iv_bg_blur))));
    }

    private void reopen() throws InterruptedException {
        // Pause then resume runs MainActivity's onPause and onResume, which re-evaluate the finger
        // and the install visibility.
        controller.pause().resume();
        settle();
    }

    @Test
    public void showsTheScreenshotOverItsBlurTypesThePreviewAndPointsAtApply() throws Exception {
        open(null);
        assertBackgroundIsTheBlurredScreenshot();

        TextView typed = find(R.id.preview_text);
        Set<String> seen = new HashSet<>();
        // 60 steps of 120 ms cover 7.2 s, which is more than the 33 letters at 120 ms each (3.96
        // s) plus the 1500 ms pause, so the whole line and a fresh start are both seen.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
            seen.add(typed.getText().toString());
            assertTrue(typed.getText().toString(), LINE.startsWith(typed.getText().toString()));
        }
        assertTrue(seen.toString(), seen.containsAll(List.of("T", "Th", "The", LINE)));

        // With apply_kb unset and no source, the finger points at the icon.
        assertEquals(View.VISIBLE, find(R.id.finger).getVisibility());
        assertEquals(R.id.ic_icon, fingerBelow(find(R.id.finger)));
        view.restartFingerAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RippleTextView install = find(R.id.install);
        // Drawn 300 ms into the ripple, so the circle is visible and the bitmap differs from the
        // stopped one.
        Bitmap rippling = drawn(install);
        install.stopRipple();
        Bitmap still = drawn(install);
        assertFalse(rippling.sameAs(still));

        ViewGroup content = (ViewGroup) view.getParent();
        // Detaching and reattaching the view must not stop a later restart from rippling again.
        content.removeView(view);
        content.addView(view);
        view.restartFingerAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(still.sameAs(drawn(install)));
    }

    @Test
    public void applyOpensTheKeyboardAppThenTheFingerMovesToTheWallpaperStep() throws Exception {
        open(null);
        find(R.id.install).performClick();
        // No default keyboard is set yet, so launchApp gets null, nothing starts and apply_kb
        // stays false.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(PrefsUtils.getBoolean(app, "apply_kb"));

        installApp("com.example.keyboard", 3);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.example.keyboard/.Ime");
        // The preview area and the install button share one listener, so both launch the keyboard.
        find(R.id.rlPreview).performClick();
        assertEquals("com.example.keyboard", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        find(R.id.install).performClick();
        assertEquals("com.example.keyboard", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(PrefsUtils.getBoolean(app, "apply_kb"));

        reopen();
        // apply_kb is now set, so the finger moves to the install container.
        assertEquals(R.id.install_container, fingerBelow(find(R.id.finger)));
    }

    @Test
    public void setAsWallpaperOpensTheWallpaperScreenWithTheSource() throws Exception {
        open("splash");
        // Clears the events logged while opening so that only the click's event is compared.
        ShadowLog.clear();
        find(R.id.setAsWallpaperTV).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), started.getComponent().getClassName());
        // The source extra passes through to WallpaperActivity.
        assertEquals("splash", started.getStringExtra("source"));
        assertEquals(List.of("category=set_wallpaper_button action=set_click"), events());
    }

    @Test
    public void promotionsOpenTheStoreWhileMissingAndTheAppOnceInstalled() throws Exception {
        open(null);
        assertEquals(View.VISIBLE, find(R.id.wallpaperPromotionGpIV).getVisibility());
        ShadowLog.clear();
        find(R.id.wallpaperPromotionLayout).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        Uri page = store.getData();
        assertEquals("market://details", page.getScheme() + "://" + page.getAuthority());
        assertEquals(WALLPAPER_APP, page.getQueryParameter("id"));
        // getQueryParameter decodes, so the referrer comes back whole with its &.
        assertEquals("utm_source=emojitheme&utm_medium=wallpaper_button", page.getQueryParameter("referrer"));
        // Store intents carry NEW_TASK because they may be started from a context that is not an
        // activity.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        installApp(WALLPAPER_APP, 1);
        reopen();
        // After the install, the store badge and the ad tag are gone and the launcher label shows.
        assertEquals(View.GONE, find(R.id.wallpaperPromotionGpIV).getVisibility());
        assertEquals(View.GONE, find(R.id.wallpaperPromotionAdTagTV).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.launcherAdTV).getVisibility());
        find(R.id.wallpaperPromotionLayout).performClick();
        assertEquals(WALLPAPER_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // One event per click: install_click while the app is missing, start_click once it is
        // installed.
        assertEquals(List.of("category=wallpaper_button action=install_click",
                "category=wallpaper_button action=start_click"), events());
    }

    @Test
    public void settersKeepTheirRules() throws Exception {
        open(null);
        TextView description = find(R.id.description);
        // An empty description hides the view; a non-empty one shows it and becomes the finger's
        // anchor.
        view.setInstallDescription("");
        assertEquals(View.GONE, description.getVisibility());
        view.setInstallDescription("Pick the theme");
        assertEquals(View.VISIBLE, description.getVisibility());
        view.restartFingerAnimation();
        assertEquals(R.id.description, fingerBelow(find(R.id.finger)));

        AtomicInteger clicks = new AtomicInteger();
        view.setOnInstallListener(v -> clicks.incrementAndGet());
        // Null is ignored, so the earlier listener still counts the click.
        view.setOnInstallListener(null);
        find(R.id.install).performClick();
        assertEquals(1, clicks.get());

        ImageView logo = find(R.id.ic_icon);
        view.setLogo(R.drawable.finger);
        // A resource logo gets no padding and a URL logo gets push_icon_padding, even when the
        // file does not exist.
        assertEquals(0, logo.getPaddingLeft());
        view.setLogo("file:///nowhere/logo.png");
        assertEquals(app.getResources().getDimensionPixelOffset(R.dimen.push_icon_padding), logo.getPaddingLeft());

        File shot = new File(app.getCacheDir(), "shot.png");
        Bitmap striped = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        striped.eraseColor(0xFF00FF00);
        // BitmapSaver writes JPEG data whatever the file is called; the path is then loaded as the
        // screenshot.
        BitmapSaver.save(striped, shot);
        view.setKeyboardScreenshotImageUrl(shot.getAbsolutePath());
        // The screenshot loads and blurs off the main thread, so the test settles before checking.
        settle();
        assertBackgroundIsTheBlurredScreenshot();
    }

    @Test
    public void fingerFollowsTheStepsInOrderAndSplashPointsAtApply() throws Exception {
        PrefsUtils.putBoolean(app, "apply_kb", true);
        // splash points the finger at the icon even when apply_kb is set.
        open("splash");
        View finger = find(R.id.finger);
        assertEquals(R.id.ic_icon, fingerBelow(finger));

        // Without a source, the finger follows the steps in order: the install container, then
        // step 3, then the promotion, then back to the icon.
        view.setSource(null);
        view.restartFingerAnimation();
        assertEquals(R.id.install_container, fingerBelow(finger));
        PrefsUtils.putBoolean(app, "apply_wallpaper", true);
        view.restartFingerAnimation();
        assertEquals(R.id.tvStep3, fingerBelow(finger));
        installApp(WALLPAPER_APP, 1);
        view.restartFingerAnimation();
        assertEquals(R.id.wallpaperPromotionLayout, fingerBelow(finger));
        installApp(LAUNCHER_APP, 1);
        view.restartFingerAnimation();
        assertEquals(R.id.ic_icon, fingerBelow(finger));
        // Installing the launcher app also resets apply_wallpaper to false.
        assertFalse(PrefsUtils.getBoolean(app, "apply_wallpaper"));
    }
}
