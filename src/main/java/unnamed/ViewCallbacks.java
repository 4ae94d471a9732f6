/*
 * Static installers that set a ViewListener or ViewCallback through ViewCompat, replacing whatever
 * the view held before.
 */
package unnamed;

import android.view.View;

import androidx.core.view.ViewCompat;

/** Window-insets hooks a view installs on itself. */
public final class ViewCallbacks {
    private ViewCallbacks() {
    }

    public static void setListener(View view, ViewListener listener) {
        ViewCompat.setOnApplyWindowInsetsListener(view, listener);
    }

    public static void setCallback(View view, ViewCallback callback) {
        ViewCompat.setWindowInsetsAnimationCallback(view, callback);
    }
}
