package unnamed;

import androidx.fragment.app.FragmentManager;

import com.ixtetro.ui.activity.UsbApActivity;

/** The USB AP screen's pages changed (1): a new detail page may open, the title follows the page. */
public final class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    private final UsbApActivity activity;

    public BackStackListener(int screen, UsbApActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackStackChanged() {
        activity.transitionStarted = false;
        activity.updateToolbarTitle();
    }
}
