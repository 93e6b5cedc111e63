package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a circle growing and fading out from a point, over and over until
 * stopRipple.
 */
public class RippleTextView extends TextView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ValueAnimator ripple;

    private float centerX;

    private float centerY;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void startRipple(float x, float y) {
        stopRipple();
        centerX = x;
        centerY = y;
        ripple = ValueAnimator.ofFloat(0f, 1f);
        ripple.setDuration(800);
        ripple.setRepeatCount(ValueAnimator.INFINITE);
        ripple.addUpdateListener(animation -> invalidate());
        ripple.start();
    }

    public void stopRipple() {
        if (ripple != null) {
            ripple.cancel();
            ripple = null;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ripple != null) {
            float fraction = (float) ripple.getAnimatedValue();
            paint.setAlpha((int) (160 * (1 - fraction)));
            canvas.drawCircle(centerX, centerY, fraction * Math.max(getWidth(), getHeight()) / 2, paint);
        }
    }
}
