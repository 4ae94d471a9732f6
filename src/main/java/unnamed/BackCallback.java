/*
 * Handles back presses on the USB AP screen: it pops the current detail fragment while the back
 * stack has entries, and otherwise finishes the activity.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.ixtetro.ui.activity.UsbApActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Back on the USB AP screen (9): closes the open detail page, else the screen. */
public final class BackCallback implements Function1<OnBackPressedCallback, Unit> {
    private final UsbApActivity activity;
    private final FragmentManager fragmentManager;

    /**
     * The screen argument is not stored, so only the activity and the fragment manager affect
     * behaviour.
     */
    public BackCallback(int screen, UsbApActivity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public Unit invoke(OnBackPressedCallback callback) {
        // A non-empty back stack means a detail page is open, and the primary navigation fragment
        // is the one that gets popped.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            activity.popFragment(fragmentManager.getPrimaryNavigationFragment());
        } else {
            activity.finish();
        }
        return Unit.INSTANCE;
    }
}
