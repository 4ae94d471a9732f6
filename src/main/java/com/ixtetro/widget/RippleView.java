package com.ixtetro.widget;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ripple: a circle growing from (centerX, centerY) between startRadius and endRadius as its
 * "progress" goes from 0 to 1, fading as it grows. The switch screen runs it with {@link #animator}.
 */
public class RippleView extends View {
    public ObjectAnimator animator;
    public float centerX;
    public float centerY;
    public float startRadius;
    public float endRadius;

    private float progress = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF1E88E5);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress >= 1f) {
            return;
        }
        paint.setAlpha((int) (0x60 * (1f - progress)));
        canvas.drawCircle(centerX, centerY, startRadius + (endRadius - startRadius) * progress, paint);
    }

    /** Fast at first, slowing down as the ripple spreads. */
    public static class RippleInterpolator implements TimeInterpolator {
        @Override
        public float getInterpolation(float input) {
            return 1f - (1f - input) * (1f - input);
        }
    }
}
