package unnamed;

import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * Insets animation callback (id 2) that lets the view's children follow the keyboard's animation
 * too (dispatch continues into the subtree); the insets pass unchanged.
 */
public final class ViewCallback extends WindowInsetsAnimationCompat.Callback {
    private final int id;

    public ViewCallback(int id) {
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.id = id;
    }

    @Override
    public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations) {
        return insets;
    }
}
