package unnamed;

import android.view.Choreographer;

import com.ixtetro.ui.widget.SparklineView;

import java.util.List;

/**
 * SparklineView's scroll: moves the line left by one step over {@link #SCROLL_NANOS}, the dot
 * following it; at the end the series held back meanwhile is applied and its range animated in.
 */
public final class SparklineFrameCallback implements Choreographer.FrameCallback {
    public static final long SCROLL_NANOS = 1_000_000_000L;
    private final SparklineView view;

    public SparklineFrameCallback(SparklineView view) {
        this.view = view;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!view.frameActive) return;
        if (view.lastFrameTime != 0L) {
            view.animationProgress = Math.min(1f, view.animationProgress + (frameTimeNanos - view.lastFrameTime) / (float) SCROLL_NANOS);
        }
        view.lastFrameTime = frameTimeNanos;
        view.lineView.setTranslationX(-view.xStep * view.animationProgress);
        view.updateDotPosition();
        if (view.animationProgress < 1f) {
            Choreographer.getInstance().postFrameCallback(this);
            return;
        }
        view.frameActive = false;
        List<Float> next = view.pendingValues != null ? view.pendingValues : view.queuedValues;
        if (next != null) {
            float fromMin = view.startMin;
            float fromMax = view.startMax;
            view.applyValues(next);
            view.startMin = fromMin;
            view.startMax = fromMax;
            view.animateToValues();
        }
    }
}
