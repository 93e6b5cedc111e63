/*
 * Lays out a keyboard theme install screen. Once inflated, it finds its child views, sets click
 * handlers on two promotions, loads a saved copy of the wallpaper into the screenshot and hands
 * that bitmap to a background blur. On the first layout it shows a finger hint. The finger uses
 * one repeating animator and one FingerRippleListener, created through attachRippleListener and
 * removed on detach. The finger's target depends on the theme mode and on whether two promoted
 * packages are installed, and refreshPromotionVisibility checks those packages again.
 * windowAttached guards the late callbacks from image loading and blurring.
 */
package com.bralerix.plugin.view;

import base.core.analytics.EventLogger;
import base.core.utils.EmojiInstaller;
import base.core.utils.PackageUtils;
import base.theme.config.ThemeConfig;
import base.media.image.bitmap.BitmapBlur;
import base.media.image.bitmap.BitmapSaver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.galaxy.wild.wolf.R;
import com.bralerix.plugin.manager.App;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {
    private RippleTextView installButton;
    private TextView descriptionView;
    /**
     * Created by the first updateFingerLayout call and reused after that; it is null until then,
     * which cancelFingerAnimator and restartFingerAnimation check for.
     */
    private ValueAnimator fingerAnimator;
    private ImageView screenshotView;
    private View wallpaperPromotionLayout;
    private View launcherLayout;
    private ImageView backgroundBlurView;
    private TextView ctaButton;
    private RelativeLayout previewLayout;
    /**
     * Set after the first onLayout, so layout places the finger only once; later placement comes
     * from showFinger or restartFingerAnimation.
     */
    private boolean laidOut;
    private View wallpaperPromotionGpIcon;
    private View wallpaperPromotionAdTag;
    private View launcherGpIcon;
    private View launcherAdTag;
    private boolean windowAttached;
    private RippleTextView launcherBgRipple;
    private RippleTextView wallpaperBgRipple;
    /**
     * Null until the first attach and again after detach; attachRippleListener registers a new one
     * only when this is null, so one at most is on fingerAnimator.
     */
    private FingerRippleListener rippleListener;
    private ImageView fingerView;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reuses an existing listener by swapping its ripple target, which stops the old ripple first;
     * otherwise it creates one bound to fingerView and registers it. It dereferences
     * fingerAnimator, so updateFingerLayout creates the animator before the first call.
     */
    private void attachRippleListener(RippleTextView ripple) {
        if (this.rippleListener != null) {
            this.rippleListener.setRippleView(ripple);
        } else {
            this.rippleListener = new FingerRippleListener(ripple, this.fingerView);
            this.fingerAnimator.addListener(this.rippleListener);
        }
    }

    /**
     * Blurs on a one-off single-thread executor, keeping the work off the UI thread, then posts
     * the result back to the view. windowAttached is checked before posting and again inside the
     * posted runnable, because the view may detach while the blur runs or while the runnable waits
     * in the queue. An exception from the blur drops the result and leaves the background
     * unchanged.
     */
    private void blurWallpaper(final Bitmap raw) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurred = BitmapBlur.blur(raw, 25);
                    if (windowAttached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (windowAttached) {
                                    backgroundBlurView.setImageBitmap(blurred);
                                }
                            }
                        });
                    }
                } catch (Exception ignore) {
                }
            }
        });
        // shutdown accepts no new tasks but lets the queued blur finish, after which the worker
        // thread ends.
        executor.shutdown();
    }

    /**
     * Moves v from its place to len pixels up and left over duration milliseconds, jumping back to
     * the start on each repeat. Each restart fires onAnimationRepeat, which FingerRippleListener
     * uses to start a ripple. For len 14 the view travels to translation (-14, -14).
     */
    private ValueAnimator createFloatAnimator(View v, int len, int duration) {
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -len),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -len));
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    /**
     * getIdentifier returns 0 when the package has no drawable named wallpaper; that case and any
     * exception both fall back to keyboard_background.
     */
    private int getWallpaperResId(Resources resources, String packageName) {
        try {
            int res = resources.getIdentifier("wallpaper", "drawable", packageName);
            if (res != 0) {
                return res;
            }
        } catch (Exception ignore) {
        }
        return R.drawable.keyboard_background;
    }

    /**
     * Decodes the wallpaper drawable and writes it as wallpaper.jpg in the external files
     * directory. It returns the file only when BitmapSaver reports success, and returns null when
     * that directory is unavailable, the save fails or anything throws.
     */
    private File saveWallpaperFile(Context context) {
        try {
            File rootDir = context.getExternalFilesDir(null);
            if (rootDir == null) {
                return null;
            }
            Resources resources = context.getResources();
            int res = getWallpaperResId(resources, context.getPackageName());
            Bitmap wallpaper = BitmapFactory.decodeResource(resources, res);
            File outFile = new File(rootDir, "wallpaper.jpg");
            if (BitmapSaver.save(wallpaper, outFile)) {
                return outFile;
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    // Places the hint finger beside the next suggested action and keeps it bouncing there.
    private void updateFingerLayout() {
        RippleTextView rippleView;
        RelativeLayout.LayoutParams fingerLayoutParams =
                (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
        MarginLayoutParams layoutParams;
        // In mode 1 the finger points at the install button under the description. Otherwise it
        // points at the wallpaper promotion while that package is missing, then at the launcher
        // promotion. When both packages are installed it points at the wallpaper promotion again.
        if (ThemeConfig.getInstance().getCurrent(this.getContext()).getMode() == 1) {
            rippleView = this.installButton;
            fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.description);
            layoutParams = (MarginLayoutParams) this.installButton.getLayoutParams();
        } else if (!PackageUtils.isInstalled(App.getAppContext(), "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
            rippleView = this.wallpaperBgRipple;
            layoutParams = (MarginLayoutParams) this.wallpaperPromotionLayout.getLayoutParams();
            fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.tvStep3);
        } else if (!PackageUtils.isInstalled(App.getAppContext(), "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
            rippleView = this.launcherBgRipple;
            layoutParams = (MarginLayoutParams) this.launcherLayout.getLayoutParams();
            fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.wallpaperPromotionLayout);
        } else {
            rippleView = this.wallpaperBgRipple;
            layoutParams = (MarginLayoutParams) this.wallpaperPromotionLayout.getLayoutParams();
            fingerLayoutParams.addRule(RelativeLayout.BELOW, R.id.tvStep3);
        }
        // The left margin is three quarters of this view's width. The top margin is half the
        // target's layout height plus its top margin, below the row chosen above. For example,
        // width 1080, height 120 and top margin 20 give margins of 810 and 80. Before the first
        // layout getWidth is 0, so the first placement runs from onLayout.
        fingerLayoutParams.setMargins(this.getWidth() * 3 / 4, layoutParams.height / 2 + layoutParams.topMargin, 0, 0);
        fingerView.setLayoutParams(fingerLayoutParams);
        fingerView.setVisibility(View.VISIBLE);
        // The animator is built and started only once; later calls only change the listener's
        // target and leave the running animation alone. On a screen 1920 pixels tall the travel is
        // 1920*8/1080, which integer division makes 14 pixels.
        if (this.fingerAnimator == null) {
            this.fingerAnimator = this.createFloatAnimator(fingerView, this.getResources().getDisplayMetrics().heightPixels * 8 / 1080, 1000);
            this.attachRippleListener(rippleView);
            this.fingerAnimator.start();
        } else {
            this.attachRippleListener(rippleView);
        }
    }

    /**
     * Does nothing before the first updateFingerLayout has created the animator.
     */
    public void cancelFingerAnimator() {
        if (this.fingerAnimator != null) {
            this.fingerAnimator.cancel();
        }
    }

    public void showFinger() {
        this.updateFingerLayout();
    }

    /**
     * Cancels before hiding; INVISIBLE keeps the finger's space in the layout, unlike GONE.
     */
    public void hideFinger() {
        this.cancelFingerAnimator();
        this.fingerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Each promotion shows its icon and ad tag only while its package is not installed. The finger
     * is then restarted, because its target depends on the same checks.
     */
    public void refreshPromotionVisibility() {
        Context context = getContext().getApplicationContext();
        if (PackageUtils.isInstalled(context, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
            wallpaperPromotionGpIcon.setVisibility(GONE);
            wallpaperPromotionAdTag.setVisibility(GONE);
        } else {
            wallpaperPromotionGpIcon.setVisibility(VISIBLE);
            wallpaperPromotionAdTag.setVisibility(VISIBLE);
        }
        if (PackageUtils.isInstalled(context, "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
            launcherGpIcon.setVisibility(GONE);
            launcherAdTag.setVisibility(GONE);
        } else {
            launcherGpIcon.setVisibility(VISIBLE);
            launcherAdTag.setVisibility(VISIBLE);
        }
        restartFingerAnimation();
    }

    /**
     * Glide loads the saved file into screenshotView. When the bitmap arrives and the view is
     * still attached, the bitmap also goes to blurWallpaper. Both listener callbacks return false,
     * so Glide still does its default handling of the target.
     */
    public void loadWallpaperBlur() {
        Glide.with(getContext())
                .load(saveWallpaperFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (windowAttached) {
                            blurWallpaper(resource);
                        }
                        return false;
                    }
                }).into(screenshotView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.windowAttached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.windowAttached = false;
        // Takes the listener off the animator and drops its view references and the listener
        // itself. The next attachRippleListener call builds a fresh one with the current finger
        // view.
        if (this.rippleListener != null) {
            this.fingerAnimator.removeListener(this.rippleListener);
            this.rippleListener.setFingerView(null);
            this.rippleListener.setRippleView(null);
            this.rippleListener = null;
        }
        if (this.fingerView != null) {
            this.fingerView.clearAnimation();
        }
        // Cancelling after the listener is removed stops further repeats, so no ripple starts
        // while the view is detached.
        if (this.fingerAnimator != null) {
            this.fingerAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        // All the child lookups come before loadWallpaperBlur, which uses screenshotView, and
        // before any public setter, since the setters skip views that are still null.
        super.onFinishInflate();
        this.backgroundBlurView = (ImageView) findViewById(R.id.iv_bg_blur);
        this.descriptionView = (TextView) findViewById(R.id.description);
        this.screenshotView = (ImageView) findViewById(R.id.keyboard_screenshot);
        this.installButton = (RippleTextView) findViewById(R.id.install);
        this.previewLayout = (RelativeLayout) findViewById(R.id.rlPreview);
        this.ctaButton = (TextView) findViewById(R.id.ctaBtn);
        this.fingerView = (ImageView) findViewById(R.id.finger);
        this.wallpaperPromotionLayout = findViewById(R.id.wallpaperPromotionLayout);
        this.wallpaperPromotionGpIcon = findViewById(R.id.wallpaperPromotionGpIV);
        this.wallpaperPromotionAdTag = findViewById(R.id.wallpaperPromotionAdTagTV);
        this.launcherLayout = findViewById(R.id.launcherLayout);
        this.launcherGpIcon = findViewById(R.id.launcherGpIV);
        this.launcherAdTag = findViewById(R.id.launcherAdTV);
        this.launcherBgRipple = (RippleTextView) findViewById(R.id.rtLauncherBg);
        this.wallpaperBgRipple = (RippleTextView) findViewById(R.id.rtWallpaperBg);
        // When the package is installed this calls PackageUtils.openPackageStore and logs
        // start_click; otherwise it calls EmojiInstaller.install and logs install_click.
        this.wallpaperPromotionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext().getApplicationContext();
                if (PackageUtils.isInstalled(context, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
                    PackageUtils.openPackageStore(context, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k");
                    EventLogger.logEvent(App.getAppContext(), "wallpaper_button_set_wall", "start_click");
                } else {
                    EmojiInstaller.install("com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k", context, "emojitheme", "keyboard_button_set_wall");
                    EventLogger.logEvent(App.getAppContext(), "wallpaper_button_set_wall", "install_click");
                }
            }
        });
        // Follows the same flow as the wallpaper handler for the launcher package, except that
        // start_click is logged before the openPackageStore call.
        this.launcherLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext().getApplicationContext();
                if (PackageUtils.isInstalled(context, "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
                    EventLogger.logEvent(App.getAppContext(), "launcher_button_set_wall", "start_click");
                    PackageUtils.openPackageStore(context, "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher");
                } else {
                    EmojiInstaller.install("com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher", context, "emojitheme", "keyboard_button_set_wall");
                    EventLogger.logEvent(App.getAppContext(), "launcher_button_set_wall", "install_click");
                }
            }
        });
        this.loadWallpaperBlur();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!this.laidOut) {
            this.showFinger();
            this.laidOut = true;
        }
    }

    /**
     * Recomputes the target, then cancels and starts again so the bounce begins from its origin.
     * If the animator did not exist yet, updateFingerLayout creates and starts it and this
     * restarts it at once.
     */
    public void restartFingerAnimation() {
        this.updateFingerLayout();
        if (this.fingerAnimator != null) {
            this.fingerAnimator.cancel();
            this.fingerAnimator.start();
        }
    }

    /**
     * Null or empty text leaves the current text and visibility untouched.
     */
    public void setInstallDescription(CharSequence desc) {
        if (!(this.descriptionView == null || TextUtils.isEmpty(desc))) {
            this.descriptionView.setText(desc);
            this.descriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null listener is ignored, so this cannot clear an existing one; it also does nothing
     * before inflation has found the button.
     */
    public void setOnInstallListener(OnClickListener listener) {
        if (listener != null) {
            if (this.installButton != null) {
                this.installButton.setOnClickListener(listener);
            }
        }
    }

    /**
     * Like setOnInstallListener, it ignores a null listener or a preview layout that has not been
     * found yet.
     */
    public void setOnPreviewInstallListener(OnClickListener listener) {
        if (listener != null) {
            if (this.previewLayout != null) {
                this.previewLayout.setOnClickListener(listener);
            }
        }
    }

    // Moves the ripple of the current target to the finger's position on every animation repeat.
    public static class FingerRippleListener extends AnimatorListenerAdapter {
        ImageView fingerView;
        RippleTextView rippleView;

        public FingerRippleListener(RippleTextView ripple, ImageView finger) {
            this.rippleView = ripple;
            this.fingerView = finger;
        }

        public void setFingerView(ImageView view) {
            this.fingerView = view;
        }

        /**
         * Stops the ripple on the previous target before switching, so this listener never leaves
         * an old ripple running. Passing null stops the ripple and clears the target.
         */
        public void setRippleView(RippleTextView view) {
            if (this.rippleView != null) {
                this.rippleView.stopRipple();
            }
            this.rippleView = view;
        }

        /**
         * The ripple starts at the finger's offset from the ripple view's top-left corner, taken
         * from their layout positions rather than their translations. For example, a finger at
         * left 810 and a ripple at left 40 give x 770.
         */
        @Override
        public void onAnimationRepeat(Animator animation) {
            int left = this.fingerView.getLeft() - this.rippleView.getLeft();
            int top = this.fingerView.getTop() - this.rippleView.getTop();
            this.rippleView.startRipple(left, top);
        }
    }
}
