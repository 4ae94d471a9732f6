/*
 * Returns the context's default SharedPreferences each time it is invoked; the owner code is not
 * stored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import kotlin.jvm.functions.Function0;

/** The preferences a screen reads (19: the app's default preferences). */
public final class PreferencesProvider implements Function0<SharedPreferences> {
    private final Context context;

    public PreferencesProvider(int owner, Context context) {
        this.context = context;
    }

    @Override
    public SharedPreferences invoke() {
        // The framework caches this instance, so repeated calls are cheap.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
