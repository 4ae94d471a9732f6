package c1;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** The app's window-insets listeners, one per tag. */
public final class InsetsListener implements OnApplyWindowInsetsListener {
    private final Activity activity;
    private final int tag;

    public InsetsListener(Activity activity, int tag) {
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (tag) {
            case 2: {
                // Edge-to-edge screen: the root is padded by the system bars, the insets go on.
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
            default:
                throw new IllegalArgumentException("tag " + tag + " in " + activity);
        }
    }
}
