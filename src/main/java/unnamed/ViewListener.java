package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Insets listener of a layout (id 16: DetailBackdropLayout): applies the insets as the view would
 * and measures the layout again, so its backdrop and editor card follow the new space.
 */
public final class ViewListener implements OnApplyWindowInsetsListener {
    private final int id;
    private final View layout;

    public ViewListener(int id, View layout) {
        this.id = id;
        this.layout = layout;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        layout.requestLayout();
        return ViewCompat.onApplyWindowInsets(view, insets);
    }
}
