/*
 * A RelativeLayout that shows a keyboard theme preview: a screenshot with a blurred copy as
 * background, an install button, and entries that launch or install two other packages. After
 * inflation, onFinishInflate finds the child views and wires the click handlers. The first layout
 * pass starts the preview and a looping finger animation aimed at the install button, and on each
 * loop repeat FingerAnimationListener makes that button ripple. The attached flag follows window
 * attach and detach and gates background blur results and the wallpaper click; detaching unhooks
 * the listener, cancels the animator and releases the preview helper. Callers set content through
 * the setters and drive the preview with the start, stop, restart and replay methods.
 */
package com.bralerix.plugin.view;

import base.core.analytics.EventLogger;
import base.core.utils.EmojiInstaller;
import base.core.utils.PackageUtils;
import base.media.image.bitmap.BitmapBlur;
import com.bralerix.plugin.keyboard.KeyboardPreviewHelper;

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
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewInstallView extends RelativeLayout {
    private String source;
    private TextView description;
    private ImageView icon;
    private ImageView keyboardScreenshot;
    private TextView ctaButton;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    /**
     * Stays null until inflateThemePreview is called, and every preview method skips it while it
     * is null.
     */
    private KeyboardPreviewHelper themePreview;
    private ImageView finger;
    /**
     * Created lazily by showFinger on the first call and reused after that.
     */
    private ValueAnimator fingerAnimator;
    /**
     * One listener at most is added to fingerAnimator. It is retargeted rather than replaced, and
     * set to null on detach.
     */
    private FingerAnimationListener installAnimListener;
    private View wallpaperPromotionLayout;
    private View wallpaperPromotionIcon;
    private View wallpaperPromotionTag;
    private View launcherLayout;
    private View launcherIcon;
    private View launcherTag;
    private RippleTextView setAsWallpaperButton;
    private RippleTextView launcherBgButton;
    private ImageView blurBackground;


    /**
     * Read on the blur executor's thread as well as on the UI thread.
     */
    private boolean attached;
    /**
     * Makes sure onLayout starts the preview only once.
     */
    private boolean laidOut;
    private RippleTextView wallpaperBgButton;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Must be called only after fingerAnimator exists, which showFinger guarantees. Retargeting an
     * existing listener stops the ripple on its old target first.
     */
    private void attachFingerListener(RippleTextView text) {
        if (installAnimListener != null) {
            installAnimListener.setRippleTarget(text);
        } else {
            installAnimListener = new FingerAnimationListener(text, finger);
            fingerAnimator.addListener(installAnimListener);
        }
    }

    /**
     * Blurs with radius 25 on a new single-thread executor. shutdown lets the queued task finish
     * and then lets the thread end. attached is checked both before posting and inside the posted
     * runnable, because the view can detach between the two.
     */
    private void applyBlurredBackground(final Bitmap srcBitmap) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurredBitmap = BitmapBlur.blur(srcBitmap, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(blurredBitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        });
        executor.shutdown();
    }

    /**
     * Moves the finger up and left by distance pixels on both axes, then restarts from 0 every
     * duration ms forever. Each restart fires onAnimationRepeat, which starts the ripple.
     */
    private ValueAnimator createFingerAnimator(View finger, int distance, int duration) {
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -distance);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -distance);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(finger, translationX, translationY);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    /**
     * The event is logged before the visibility check, so a click is counted even when nothing
     * opens. The activity is started from the application context, which is why
     * FLAG_ACTIVITY_NEW_TASK is set. source is whatever setSource stored, or null if it was never
     * called.
     */
    private void onSetWallpaperClick(View v) {
        EventLogger.logEvent(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (!attached || !isShown()) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), WallpaperActivity.class);
            intent.putExtra("source", source);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().getApplicationContext().startActivity(intent);
        } catch (Exception ignored) {

        }
        showFinger();
    }

    /**
     * Puts the finger at three quarters of the view width; for example, a width of 1080 gives a
     * left margin of 810. The travel distance scales 8 px per 1080 px of screen height, so a
     * height of 1920 gives 15360/1080 = 14 after integer division. The animator is started only
     * when it is created; later calls only retarget the listener, so restarting a cancelled
     * animator is left to replayFinger.
     */
    private void showFinger() {
        RippleTextView targetView = installButton;
        LayoutParams lp = (LayoutParams) finger.getLayoutParams();
        lp.setMargins(getWidth() * 3 / 4, lp.topMargin, 0, 0);
        finger.setLayoutParams(lp);
        finger.setVisibility(View.VISIBLE);
        if (null == fingerAnimator) {
            int distance = 8 * getResources().getDisplayMetrics().heightPixels / 1080;
            fingerAnimator = createFingerAnimator(finger, distance, 1000);
            attachFingerListener(targetView);
            fingerAnimator.start();
        } else {
            attachFingerListener(targetView);
        }
    }

    /**
     * Cancels the animation but leaves the listener attached.
     */
    public void stopPreview() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (themePreview != null) {
            themePreview.stopAnimation();
        }
    }

    /**
     * Stops and resets before starting, so the animation begins again from its initial state.
     */
    public void restartPreview() {
        if (themePreview != null) {
            themePreview.stopAnimation();
            themePreview.reset();
            themePreview.startAnimation();
        }
    }

    /**
     * A ViewStub can be inflated only once, so the null check prevents a second inflate.
     */
    public void inflateThemePreview() {
        if (themePreview == null) {
            ViewStub themePreviewViewStub = (ViewStub) findViewById(R.id.theme_preview);
            themePreview = new KeyboardPreviewHelper(themePreviewViewStub.inflate());
        }
    }


    public void startPreview() {
        if (themePreview != null) {
            themePreview.reset();
        }

        showFinger();
        if (themePreview != null) {
            themePreview.startAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * The listener is removed and its view references cleared before the animator is cancelled, so
     * the animator no longer holds the finger or the button. The preview helper is released here
     * as well.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (installAnimListener != null) {
            fingerAnimator.removeListener(installAnimListener);
            installAnimListener.setFingerView(null);
            installAnimListener.setRippleTarget(null);
            installAnimListener = null;
        }

        if (finger != null) {
            finger.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (themePreview != null) {
            themePreview.stopAnimation();
            themePreview.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = (ImageView) findViewById(R.id.iv_bg_blur);
        description = (TextView) findViewById(R.id.description);
        keyboardScreenshot = (ImageView) findViewById(R.id.keyboard_screenshot);
        installButton = (RippleTextView) findViewById(R.id.install);
        previewLayout = (RelativeLayout) findViewById(R.id.rlPreview);
        icon = (ImageView) findViewById(R.id.ic_icon);
        ctaButton = (TextView) findViewById(R.id.ctaBtn);
        finger = (ImageView) findViewById(R.id.finger);

        wallpaperPromotionLayout = findViewById(R.id.wallpaperPromotionLayout);
        wallpaperPromotionIcon = findViewById(R.id.wallpaperPromotionGpIV);
        wallpaperPromotionTag = findViewById(R.id.wallpaperPromotionAdTagTV);

        launcherLayout = findViewById(R.id.launcherLayout);
        launcherIcon = findViewById(R.id.launcherGpIV);
        launcherTag = findViewById(R.id.launcherAdTV);
        // An empty listener makes this view clickable, so it consumes taps instead of letting them
        // reach the views beneath it.
        findViewById(R.id.blockView).setOnClickListener(v -> {

        });

        setAsWallpaperButton = (RippleTextView) findViewById(R.id.setAsWallpaperTV);
        launcherBgButton = (RippleTextView) findViewById(R.id.rtLauncherBg);
        wallpaperBgButton = (RippleTextView) findViewById(R.id.rtWallpaperBg);


        setAsWallpaperButton.setOnClickListener(v -> onSetWallpaperClick(v));

        // Launches the package if it is installed, otherwise starts an install through
        // EmojiInstaller with these source labels. Each branch logs its own event.
        wallpaperPromotionLayout.setOnClickListener(v -> {
            String wallpaperPkg = "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k";
            Context context = v.getContext().getApplicationContext();
            if (PackageUtils.isInstalled(context, wallpaperPkg)) {
                PackageUtils.launchApp(context, wallpaperPkg);
                EventLogger.logEvent(App.getAppContext(), "wallpaper_button", "start_click");
            } else {
                EmojiInstaller.install(wallpaperPkg, context, "emojitheme", "wallpaper_button");
                EventLogger.logEvent(App.getAppContext(), "wallpaper_button", "install_click");
            }

        });

        launcherLayout.setOnClickListener(v -> {
            String launcherPkg = "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher";
            Context context = v.getContext().getApplicationContext();
            if (PackageUtils.isInstalled(context, launcherPkg)) {
                EventLogger.logEvent(App.getAppContext(), "launcher_button", "start_click");
                PackageUtils.launchApp(context, launcherPkg);
            } else {
                EmojiInstaller.install(launcherPkg, context, "emojitheme", "launcher_button");
                EventLogger.logEvent(App.getAppContext(), "launcher_button", "install_click");
            }

        });
    }

    /**
     * Waiting for the first layout means getWidth is real when showFinger computes the finger
     * margin; before layout it returns 0.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            startPreview();
            laidOut = true;
        }
    }

    public void resumeThemePreview() {
        if (themePreview != null) {
            themePreview.onResume();
        }
    }

    /**
     * Resumes the preview too. Only the icon and ad tag are hidden when a package is installed;
     * the layouts stay visible and clickable.
     */
    public void updateButtonVisibility() {
        if (themePreview != null) {
            themePreview.onResume();
        }
        Context context = getContext().getApplicationContext();
        String wallpaperPkg = "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k";
        if (PackageUtils.isInstalled(context, wallpaperPkg)) {
            wallpaperPromotionIcon.setVisibility(GONE);
            wallpaperPromotionTag.setVisibility(GONE);
        } else {
            wallpaperPromotionIcon.setVisibility(VISIBLE);
            wallpaperPromotionTag.setVisibility(VISIBLE);
        }
        String launcherPkg = "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher";
        if (PackageUtils.isInstalled(context, launcherPkg)) {
            launcherIcon.setVisibility(GONE);
            launcherTag.setVisibility(GONE);
        } else {
            launcherIcon.setVisibility(VISIBLE);
            launcherTag.setVisibility(VISIBLE);
        }

    }

    /**
     * Cancelling and then starting restarts the finger from position 0 even if it is already
     * running.
     */
    public void replayFinger() {
        showFinger();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (themePreview != null) {
            themePreview.startAnimation();
        }
    }

    public void setCta(int res) {
        if (ctaButton != null) {
            ctaButton.setText(res);
        }
    }

    /**
     * Null or empty text is ignored, so the previous text and visibility are kept.
     */
    public void setInstallDescription(CharSequence text) {
        if (description != null && !TextUtils.isEmpty(text)) {
            description.setText(text);
            description.setVisibility(VISIBLE);
        }
    }

    /**
     * Both callbacks return false, so Glide still puts the bitmap into keyboardScreenshot and
     * handles errors itself. A successful load also starts the background blur, but only while the
     * view is attached.
     */
    public void setKeyboardScreenshotImageUrl(final String url) {
        Glide.with(this.getContext()).load(url).asBitmap().listener(
                new RequestListener<String, Bitmap>() {

                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {

                        if (attached) {
                            applyBlurredBackground(resource);
                        }
                        return false;
                    }
                }
        ).into(keyboardScreenshot);
    }

    public void setKeyboardScreenshotRes(final int res) {
        Glide.with(this.getContext()).load(res).asBitmap().listener(
                new RequestListener<Integer, Bitmap>() {

                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {

                        if (attached) {
                            applyBlurredBackground(resource);
                        }
                        return false;
                    }
                }
        ).into(keyboardScreenshot);
    }

    public void setLogo(int res) {
        icon.setImageResource(res);
    }

    /**
     * A null listener is ignored, so an existing listener is never cleared through this method.
     */
    public void setOnInstallListener(View.OnClickListener l) {
        if (l == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(l);
        }
    }

    public void setOnPreviewInstallListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    /**
     * On every loop of the finger animator, starts a ripple on the target. Its position is the
     * difference between the finger's and the target's left and top edges; for example, a finger
     * left of 810 and a target left of 600 give x = 210. After detach clears both references, the
     * listener has already been removed from the animator.
     */
    public static class FingerAnimationListener extends AnimatorListenerAdapter {

        RippleTextView rippleTarget;
        ImageView fingerView;


        @Override
        public void onAnimationRepeat(Animator animation) {
            rippleTarget.startRipple(fingerView.getLeft() - rippleTarget.getLeft(),
                    fingerView.getTop() - rippleTarget.getTop());
        }

        public FingerAnimationListener(RippleTextView rippleTarget, ImageView fingerView) {
            this.rippleTarget = rippleTarget;
            this.fingerView = fingerView;
        }

        public void setFingerView(ImageView fingerView) {
            this.fingerView = fingerView;
        }

        /**
         * Stops any ripple still running on the previous target before switching.
         */
        public void setRippleTarget(RippleTextView rippleTarget) {
            if (this.rippleTarget != null) {
                this.rippleTarget.stopRipple();
            }
            this.rippleTarget = rippleTarget;
        }
    }


    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Adds padding from a dimension resource around the icon before Glide loads the URL into it.
     */
    public void setLogo(String url) {
        int pad = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        icon.setPadding(pad, pad, pad, pad);
        Glide.with(this.getContext()).load(url).into(icon);
    }

    public void setCta(String ctaText) {
        if (ctaButton != null) {
            ctaButton.setText(ctaText);
        }
    }
}
