/*
 * Wraps a Kotlin function in an OnBackPressedCallback and registers it with a dispatcher under a
 * lifecycle owner.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.LifecycleOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** OnBackPressedDispatcher.addCallback(owner, enabled) { ... } of activity-ktx. */
public final class BackPressHelper {
    private BackPressHelper() {
    }

    public static OnBackPressedCallback addCallback(OnBackPressedDispatcher dispatcher, LifecycleOwner owner,
            boolean enabled, Function1<OnBackPressedCallback, Unit> onBackPressed) {
        OnBackPressedCallback callback = new OnBackPressedCallback(enabled) {
            @Override
            public void handleOnBackPressed() {
                onBackPressed.invoke(this);
            }
        };
        // Registering with the owner means the callback takes part only while the owner is
        // started, and it is removed when the owner is destroyed.
        dispatcher.addCallback(owner, callback);
        // Returned so the caller can switch isEnabled or remove the callback later.
        return callback;
    }
}
