/*
 * Drives one range animation of SparklineView: on each frame it moves the view's drawn minimum and
 * maximum from the range captured at construction towards targetMin and targetMax, then redraws
 * the line and the dot.
 */
package unnamed;

import android.animation.ValueAnimator;

import com.ixtetro.ui.widget.SparklineView;

/** Moves SparklineView's drawn range from where it was towards its target range. */
public final class SparklineUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final SparklineView view;
    /**
     * Fixed for the whole animation, so every frame works from the same starting range rather than
     * from the previous frame's result.
     */
    private final float fromMin;
    private final float fromMax;

    public SparklineUpdateListener(SparklineView view, float fromMin, float fromMax) {
        this.view = view;
        this.fromMin = fromMin;
        this.fromMax = fromMax;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float t = animation.getAnimatedFraction();
        view.startMin = LerpMath.scaledOffset(view.targetMin, fromMin, t, fromMin);
        view.startMax = LerpMath.scaledOffset(view.targetMax, fromMax, t, fromMax);
        // Paths and dot are refreshed only after both ends are set, so both use the same new
        // range.
        view.updatePaths();
        view.updateDotPosition();
    }
}
