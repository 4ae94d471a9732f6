package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixtetro.ui.widget.PopupMenuHoverBackground;

/** Shows the hover background of the menu row under the pointer, and of no other row. */
public final class MenuHoverObserver implements View.OnHoverListener {
    public MenuHoverObserver(ListView list) {
        list.setOnHoverListener(this);
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
        ListView list = (ListView) view;
        int position = event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT ? ListView.INVALID_POSITION
                : list.pointToPosition((int) event.getX(), (int) event.getY());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getBackground() instanceof PopupMenuHoverBackground) {
                ((PopupMenuHoverBackground) row.getBackground()).setHovered(list.getFirstVisiblePosition() + i == position);
            }
        }
        // The list goes on with its own hover handling (its selection).
        return false;
    }
}
