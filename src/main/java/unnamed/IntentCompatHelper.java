/*
 * Reads a typed Parcelable extra on any API level.
 */
package unnamed;

import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;

/** IntentCompat.getParcelableExtra, which androidx core 1.6 lacks. */
public final class IntentCompatHelper {
    private IntentCompatHelper() {
    }

    @SuppressWarnings("deprecation")
    public static <T extends Parcelable> T getParcelableExtra(Intent intent, String name, Class<T> type) {
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(name, type);
        }
        Parcelable value = intent.getParcelableExtra(name);
        // Below API 33 the class is checked here, so a wrong class gives null instead of a
        // ClassCastException.
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
