/*
 * Closes the host activity when the toolbar's navigation button is clicked, with the action picked
 * by the tag given at construction.
 */
package k4;

import android.app.Activity;
import android.view.View;

/** Toolbar navigation clicks, one action per tag. */
public final class NavigationClickListener implements View.OnClickListener {
    private final Activity activity;
    private final int tag;

    public NavigationClickListener(Activity activity, int tag) {
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        // Tag 0 is the only action, so any other tag throws on the first click rather than at
        // construction.
        if (tag != 0) {
            throw new IllegalArgumentException("tag " + tag);
        }
        // Back: closes the screen.
        activity.finish();
    }
}
