package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.ixtetro.ui.widget.SparklineView;

/** SparklineView's animator listeners, one per tag. */
public final class SparklineAnimatorListener extends AnimatorListenerAdapter {
    private final int tag;
    private final SparklineView view;

    public SparklineAnimatorListener(int tag, SparklineView view) {
        this.tag = tag;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (tag != 12) throw new IllegalArgumentException("tag " + tag);
        // The range animation is over: the view holds no running animator any more.
        if (view.animator == animation) view.animator = null;
    }
}
