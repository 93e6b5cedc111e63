/*
 * Drives a theme preview screen. Once inflation finishes it binds its child views, loads a
 * keyboard screenshot with Glide and blurs a copy on a worker thread into the background. It also
 * runs a looping finger hint that points at the next setup step. The first layout pass calls
 * refreshPreview, which resets the optional keyboard preview, places the finger and starts the
 * animations; restartFingerAnimation, stopPreview and pausePreview later drive the same animator
 * and helper. The attached flag follows window attach and detach and gates the blur path and the
 * set-wallpaper click. Two promotion rows either launch or install an external package and log the
 * click.
 */
package com.bralerix.plugin.view;

import base.core.analytics.EventLogger;
import base.core.utils.EmojiInstaller;
import base.core.utils.PackageUtils;
import base.media.image.bitmap.BitmapBlur;
import storage.prefs.core.util.PrefsUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.galaxy.wild.wolf.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreviewHelper;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The only constructor takes an AttributeSet, so the view is inflated from XML, and every child
 * lookup depends on ids in that layout.
 */
public class PreviewThemeView extends RelativeLayout {

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ImageView blurBgView;

    private ImageView keyboardScreenshotView;

    private TextView descriptionView;

    private RippleTextView installButton;

    private ImageView fingerView;

    private TextView ctaView;

    private ImageView iconView;

    /**
     * Created on the first updateFingerPosition call and reused after that; it stays null until
     * then, so callers check it before cancel or start.
     */
    private ValueAnimator fingerAnimator;

    /**
     * Stays null until ensureKeyboardPreview inflates the stub; every helper call is null-checked,
     * so the screen also works without the keyboard preview.
     */
    private KeyboardPreviewHelper keyboardHelper;

    /**
     * Limits refreshPreview to the first layout pass, when getWidth already holds the width the
     * finger margin needs.
     */
    private boolean layoutDone;

    private RelativeLayout previewLayout;

    /**
     * True between onAttachedToWindow and onDetachedFromWindow; checked by the screenshot
     * listeners, the blur task and the set-wallpaper click, which can run after the view has left
     * the window.
     */
    private boolean attached;

    private View wallpaperPromotionLayout;

    private View wallpaperPromotionGpView;

    private View wallpaperPromotionAdTagView;

    private View launcherLayout;

    private View launcherGpView;

    private View launcherAdView;

    private RippleTextView setAsWallpaperButton;

    private RippleTextView launcherBgButton;

    private RippleTextView wallpaperBgButton;

    /**
     * Only one listener is ever added to fingerAnimator; later position changes retarget it
     * through setTarget instead of adding another.
     */
    private RippleFingerListener rippleListener;

    /**
     * Compared with "splash" when picking the finger target, and passed as the "source" extra to
     * WallpaperActivity.
     */
    private String source;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Takes the listener off the animator, drops its finger and target references and stops the
        // target's ripple before the listener is discarded.
        if (rippleListener != null) {
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setFinger(null);
            rippleListener.setTarget(null);
            rippleListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            // Cancelling ends the infinite repeat; without it the animator would keep cycling
            // after the view leaves the window.
            fingerAnimator.cancel();
        }
        if (keyboardHelper != null) {
            keyboardHelper.stopAnimation();
            keyboardHelper.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        // Each cast assumes the layout's id maps to that view type; setAsWallpaperButton,
        // blockView and both promotion layouts are used right away, so a missing id fails here.
        super.onFinishInflate();
        blurBgView = (ImageView) findViewById(R.id.iv_bg_blur);
        descriptionView = (TextView) findViewById(R.id.description);
        keyboardScreenshotView = (ImageView) findViewById(R.id.keyboard_screenshot);
        installButton = (RippleTextView) findViewById(R.id.install);
        previewLayout = (RelativeLayout) findViewById(R.id.rlPreview);
        iconView = (ImageView) findViewById(R.id.ic_icon);
        ctaView = (TextView) findViewById(R.id.ctaBtn);
        fingerView = (ImageView) findViewById(R.id.finger);


        wallpaperPromotionLayout = findViewById(R.id.wallpaperPromotionLayout);
        wallpaperPromotionGpView = findViewById(R.id.wallpaperPromotionGpIV);
        wallpaperPromotionAdTagView = findViewById(R.id.wallpaperPromotionAdTagTV);

        launcherLayout = findViewById(R.id.launcherLayout);
        launcherGpView = findViewById(R.id.launcherGpIV);
        launcherAdView = findViewById(R.id.launcherAdTV);

        // Swallows clicks so they do not reach the views underneath.
        findViewById(R.id.blockView).setOnClickListener(v -> {
        });

        setAsWallpaperButton = (RippleTextView) findViewById(R.id.setAsWallpaperTV);
        launcherBgButton = (RippleTextView) findViewById(R.id.rtLauncherBg);
        wallpaperBgButton = (RippleTextView) findViewById(R.id.rtWallpaperBg);

        setAsWallpaperButton.setOnClickListener(this::onSetWallpaperClick);

        // Launches the promoted wallpaper package if it is installed, otherwise passes the package
        // name and two source tags to EmojiInstaller; each branch logs its own action under the
        // wallpaper_button category.
        wallpaperPromotionLayout.setOnClickListener(v -> {
            Context context = v.getContext().getApplicationContext();
            String packageName = "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k";
            if (PackageUtils.isInstalled(context, packageName)) {
                PackageUtils.launchApp(context, packageName);
                EventLogger.logEvent(App.getAppContext(), "wallpaper_button", "start_click");
            } else {
                EmojiInstaller.install(packageName, context,
                        "emojitheme", "wallpaper_button");
                EventLogger.logEvent(App.getAppContext(), "wallpaper_button", "install_click");
            }
        });

        // Same launch-or-install flow for the launcher package, except that the start event is
        // logged before the launch rather than after it.
        launcherLayout.setOnClickListener(v -> {
            Context context = v.getContext().getApplicationContext();
            String packageName = "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher";
            if (PackageUtils.isInstalled(context, packageName)) {
                EventLogger.logEvent(App.getAppContext(), "launcher_button", "start_click");
                PackageUtils.launchApp(context, packageName);
            } else {
                EmojiInstaller.install(packageName, context,
                        "emojitheme", "launcher_button");
                EventLogger.logEvent(App.getAppContext(), "launcher_button", "install_click");
            }
        });

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!layoutDone) {
            refreshPreview();
            layoutDone = true;
        }
    }

    /**
     * Resumes the keyboard preview, then shows each promotion row's store icon and ad tag only
     * while that package is missing; installation is checked again on every call.
     */
    public void updateInstallVisibility() {
        if (keyboardHelper != null) {
            keyboardHelper.onResume();
        }

        Context context = getContext().getApplicationContext();
        String wallpaperPackageName = "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k";
        boolean wallpaperInstalled = PackageUtils.isInstalled(context, wallpaperPackageName);
        if (wallpaperInstalled) {
            wallpaperPromotionGpView.setVisibility(GONE);
            wallpaperPromotionAdTagView.setVisibility(GONE);
        } else {
            wallpaperPromotionGpView.setVisibility(VISIBLE);
            wallpaperPromotionAdTagView.setVisibility(VISIBLE);
        }

        String launcherPackageName = "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher";
        boolean launcherInstalled = PackageUtils.isInstalled(context, launcherPackageName);
        if (launcherInstalled) {
            launcherGpView.setVisibility(GONE);
            launcherAdView.setVisibility(GONE);
        } else {
            launcherGpView.setVisibility(VISIBLE);
            launcherAdView.setVisibility(VISIBLE);
        }
    }

    /**
     * updateFingerPosition runs first so the target is current; on a first call it has already
     * created and started the animator, and the cancel-then-start here restarts that same animator
     * from its first frame.
     */
    public void restartFingerAnimation() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }

        if (keyboardHelper != null) {
            keyboardHelper.startAnimation();
        }
    }

    /**
     * The resource-id overload; setCta(String) below does the same with literal text.
     */
    public void setCta(int resId) {
        if (ctaView != null) {
            ctaView.setText(resId);
        }
    }

    /**
     * Null or empty text leaves the description as it was; once shown it is never hidden here, and
     * while it is visible updateFingerPosition anchors the finger below it.
     */
    public void setInstallDescription(CharSequence description) {
        if (descriptionView != null && !TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Glide puts the bitmap into keyboardScreenshotView, and the listener also starts the blur
     * while attached; returning false from both callbacks leaves Glide's default handling in
     * place.
     */
    public void setKeyboardScreenshotImageUrl(String url) {
        Glide.with(getContext()).load(url).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurScreenshot(resource);
                }
                return false;
            }
        }).into(keyboardScreenshotView);
    }

    /**
     * Blurs with radius 25 on a new single-thread executor and posts the result to the UI thread.
     * attached is checked before posting and again inside the posted task, because the view can
     * detach while the blur runs. shutdown lets the thread end once this one task is done.
     */
    private void blurScreenshot(Bitmap screenshot) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurBitmap = BitmapBlur.blur(screenshot, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBgView.setImageBitmap(blurBitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {}
            }
        });
        executor.shutdown();
    }

    /**
     * Same flow as setKeyboardScreenshotImageUrl, but loading a drawable resource id instead of a
     * URL.
     */
    public void setKeyboardScreenshotRes(int resId) {
        Glide.with(getContext()).load(resId).asBitmap().listener(new RequestListener<Integer, Bitmap>() {
            @Override
            public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurScreenshot(resource);
                }
                return false;
            }
        }).into(keyboardScreenshotView);
    }

    // Places the finger hint next to the first step the user has not completed yet.
    private void updateFingerPosition() {
        // Checks run in priority order: visible description, splash source, keyboard not applied,
        // wallpaper not applied, wallpaper app missing, launcher app missing. params is the view
        // whose height and top margin set the finger's vertical offset, and the BELOW rule names
        // the view above that step.
        RippleTextView target = installButton;
        MarginLayoutParams params = (MarginLayoutParams) target.getLayoutParams();
        RelativeLayout.LayoutParams fingerParams = (LayoutParams) fingerView.getLayoutParams();
        if (descriptionView.getVisibility() == View.VISIBLE) {
            fingerParams.addRule(RelativeLayout.BELOW, R.id.description);
        } else if ("splash".equals(source)) {
            target = installButton;
            fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            params = (MarginLayoutParams) target.getLayoutParams();
        } else {
            // apply_kb and apply_wallpaper are preference flags; the chain moves past a step only
            // when its flag reads true.
            boolean applyKb = PrefsUtils.getBoolean(App.getAppContext(), "apply_kb");
            if (!applyKb) {
                target = installButton;
                fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                params = (MarginLayoutParams) target.getLayoutParams();
            } else {
                boolean applyWallpaper = PrefsUtils.getBoolean(App.getAppContext(), "apply_wallpaper");
                if (!applyWallpaper) {
                    target = setAsWallpaperButton;
                    params = (MarginLayoutParams) target.getLayoutParams();
                    fingerParams.addRule(RelativeLayout.BELOW, R.id.install_container);
                } else {
                    boolean wallpaperInstalled = PackageUtils.isInstalled(App.getAppContext(),
                            "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k");
                    if (!wallpaperInstalled) {
                        target = wallpaperBgButton;
                        // For the promotion rows the margins come from the whole row layout, while
                        // the ripple plays on the button inside it.
                        params = (MarginLayoutParams) wallpaperPromotionLayout.getLayoutParams();
                        fingerParams.addRule(RelativeLayout.BELOW, R.id.tvStep3);
                    } else {
                        boolean launcherInstalled = PackageUtils.isInstalled(App.getAppContext(),
                                "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher");
                        if (!launcherInstalled) {
                            target = launcherBgButton;
                            params = (MarginLayoutParams) launcherLayout.getLayoutParams();
                            fingerParams.addRule(RelativeLayout.BELOW, R.id.wallpaperPromotionLayout);
                        } else {
                            // With every step done, apply_wallpaper is reset, so the next call (no
                            // description shown, source not splash) points at
                            // setAsWallpaperButton.
                            PrefsUtils.putBoolean(App.getAppContext(), "apply_wallpaper", false);
                            target = installButton;
                            fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                            params = (MarginLayoutParams) target.getLayoutParams();
                        }
                    }
                }
            }
        }

        // The left margin is three quarters of this view's width; the top margin is half the
        // reference height plus its top margin. Example: width 1080, height 120, top margin 40
        // gives margins 810 and 100. params.height is the layout value, not the measured size, so
        // WRAP_CONTENT (-2) adds -1.
        fingerParams.setMargins(getWidth() * 3 / 4, params.height / 2 + params.topMargin, 0, 0);
        fingerView.setLayoutParams(fingerParams);
        fingerView.setVisibility(VISIBLE);
        // Only the first call creates and starts the animator, with a travel of 8 px per 1080 px
        // of screen height (16 px on a 2160 px display) and a 1000 ms cycle; later calls only
        // retarget the ripple.
        if (fingerAnimator == null) {
            fingerAnimator = createFingerAnimator(fingerView,
                    getResources().getDisplayMetrics().heightPixels * 8 / 1080, 1000);
            attachRipple(target);
            fingerAnimator.start();
        } else {
            attachRipple(target);
        }
    }

    /**
     * Reuses the existing listener if there is one, and its setTarget stops the old target's
     * ripple first; otherwise it creates a listener and adds it to fingerAnimator, which must
     * already exist.
     */
    private void attachRipple(RippleTextView target) {
        if (rippleListener != null) {
            rippleListener.setTarget(target);
        } else {
            rippleListener = new RippleFingerListener(target, fingerView);
            fingerAnimator.addListener(rippleListener);
        }
    }

    private ValueAnimator createFingerAnimator(View target, int distance, int duration) {
        // Moves the finger diagonally up and left by distance px. RESTART snaps it back at the start
        // of each cycle.
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, -distance);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -distance);
        ObjectAnimator animator = ObjectAnimator
                .ofPropertyValuesHolder(target, translationX, translationY);
        animator.setDuration(duration);
        // An infinite repeat fires onAnimationRepeat once per cycle, and each of those calls
        // starts a ripple.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    /**
     * A ViewStub can be inflated only once, and the non-null helper keeps this from being tried a
     * second time.
     */
    public void ensureKeyboardPreview() {
        if (keyboardHelper == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.theme_preview);
            View previewContainer = stub.inflate();
            keyboardHelper = new KeyboardPreviewHelper(previewContainer);
        }
    }

    /**
     * Stops both animations but keeps the listener and helper, so restartFingerAnimation or
     * refreshPreview can start them again.
     */
    public void stopPreview() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (keyboardHelper != null) {
            keyboardHelper.stopAnimation();
        }
    }

    /**
     * The keyboard preview is reset before the finger is placed and restarted after; onLayout
     * calls this once, and callers may call it again.
     */
    public void refreshPreview() {
        if (keyboardHelper != null) {
            keyboardHelper.reset();
        }
        updateFingerPosition();
        if (keyboardHelper != null) {
            keyboardHelper.startAnimation();
        }
    }

    /**
     * Only pauses the keyboard helper; unlike stopPreview, it leaves the finger animator running.
     */
    public void pausePreview() {
        if (keyboardHelper != null) {
            keyboardHelper.onPause();
        }
    }

    public void setLogo(int iconRes) {
        iconView.setImageResource(iconRes);
    }

    /**
     * A null listener is ignored and does not clear an existing one; setOnPreviewInstallListener
     * applies the same rule to the whole preview area.
     */
    public void setOnInstallListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }

        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }

        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    /**
     * Logs every click but opens WallpaperActivity only while attached and shown. Starting from
     * the application context requires FLAG_ACTIVITY_NEW_TASK. The finger is placed again
     * afterwards, and its target depends on the stored flags, not on whether the launch worked.
     */
    private void onSetWallpaperClick(View view) {
        EventLogger.logEvent(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (attached && isShown()) {
            try {
                Intent intent = new Intent();
                intent.setClass(getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            } catch (Exception e) {

            }
            updateFingerPosition();
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Unlike setLogo(int), this overload pads the icon by push_icon_padding, and that padding
     * stays for later calls.
     */
    public void setLogo(String url) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconView.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(url).into(iconView);
    }

    public void setCta(String text) {
        if (ctaView != null) {
            ctaView.setText(text);
        }
    }

    /**
     * Animator listener that, on each repeat of the finger animation, starts a ripple on the
     * current target at the finger's offset from that target.
     */
    public static class RippleFingerListener extends AnimatorListenerAdapter {

        RippleTextView target;

        ImageView finger;

        public RippleFingerListener(RippleTextView target, ImageView finger) {
            this.target = target;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        /**
         * Stops the ripple on the outgoing target before replacing it; passing null only stops and
         * clears it.
         */
        public void setTarget(RippleTextView target) {
            if (this.target != null) {
                this.target.stopRipple();
            }
            this.target = target;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // getLeft and getTop are relative to each view's parent and ignore translation, so the
            // offset comes from layout positions, not from where the moving finger is drawn.
            target.startRipple(finger.getLeft() - target.getLeft(), finger.getTop() - target.getTop());
        }
    }

}
