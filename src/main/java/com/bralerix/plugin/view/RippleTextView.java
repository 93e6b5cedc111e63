/*
 * Draws the ripple in onDraw from the time elapsed since startRipple and asks for another frame on
 * each draw, so the ripple runs until stopRipple sets the start back to -1.
 */
package com.bralerix.plugin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a circle growing and fading out from a point, over and over until
 * stopRipple.
 */
public class RippleTextView extends TextView {

    private static final long RIPPLE_DURATION = 800;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Uptime at which the ripple started; -1 while stopped.
     */
    private long rippleStart = -1;

    private float centerX;

    private float centerY;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void startRipple(float x, float y) {
        centerX = x;
        centerY = y;
        rippleStart = SystemClock.uptimeMillis();
        // Restarting resets the clock, so the ripple begins again from a dot.
        invalidate();
    }

    public void stopRipple() {
        rippleStart = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rippleStart >= 0) {
            // Taking the elapsed time modulo 800 ms loops the ripple; at 200 ms the fraction is
            // 0.25, which gives alpha 120 and a radius of a quarter of half the larger side.
            float fraction = (SystemClock.uptimeMillis() - rippleStart) % RIPPLE_DURATION / (float) RIPPLE_DURATION;
            paint.setAlpha((int) (160 * (1 - fraction)));
            canvas.drawCircle(centerX, centerY, fraction * Math.max(getWidth(), getHeight()) / 2, paint);
            // Keeps redrawing on each frame while started; stopRipple's invalidate leads to a draw
            // that skips this block, which ends the loop.
            postInvalidateOnAnimation();
        }
    }
}
