/*
 * Handles values for the USB AP screen according to the source number given at construction: 0
 * stores the published phase on the activity, and 1 and 2 show a Snackbar; any other number does
 * nothing.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.ixtetro.ui.activity.UsbApActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The USB AP screen's observers: 0 the service state, 1 an error message, 2 a notice (string resource). */
public final class StateObserver implements Function1<Object, Unit> {
    private final UsbApActivity activity;
    private final int source;

    public StateObserver(UsbApActivity activity, int source) {
        this.activity = activity;
        this.source = source;
    }

    @Override
    public Unit invoke(Object value) {
        if (source == 0) {
            // A null state counts as STOPPED; any other value must be a UsbApState, or the cast
            // fails.
            activity.connectionState = value == null ? UsbApPhase.STOPPED : ((UsbApState) value).status;
        } else if (source == 1 && value != null) {
            Snackbar.make((View) activity.binding.root, (String) value, Snackbar.LENGTH_LONG).show();
        } else if (source == 2 && value != null) {
            activity.showSnackbar((Integer) value);
        }
        return Unit.INSTANCE;
    }
}
