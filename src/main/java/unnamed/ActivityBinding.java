package unnamed;

import android.view.View;

/** The views of an activity layout (activity_usb_ap for 7): its root and toolbar. */
public final class ActivityBinding {
    public final View root;
    public final View toolbar;

    public ActivityBinding(int layout, View root, View toolbar) {
        this.root = root;
        this.toolbar = toolbar;
    }
}
