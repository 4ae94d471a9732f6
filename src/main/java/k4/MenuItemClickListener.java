/*
 * Toolbar menu handler that opens the sponsorship URL from resources for the open item.
 */
package k4;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.ixtetro.R;

import util.ContextOpenKt;

/** The sponsor list's toolbar menu: its open item opens the sponsorship page. */
public final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    private final Activity activity;

    public MenuItemClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() != R.id.open) {
            // False lets other items fall through to the toolbar's other handling.
            return false;
        }
        ContextOpenKt.open(activity, activity.getString(R.string.setting_sponsor_url));
        return true;
    }
}
