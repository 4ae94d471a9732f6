package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/** Shows a text resource in a Snackbar on the given view. */
public final class SnackbarUtils {
    private SnackbarUtils() {
    }

    public static void show(View view, int textRes) {
        Snackbar.make(view, textRes, Snackbar.LENGTH_LONG).show();
    }
}
