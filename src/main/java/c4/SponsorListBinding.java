/*
 * Holds views of the sponsor list layout that were already found elsewhere, so the activity can
 * reach them by name.
 */
package c4;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

/** View binding of activity_sponsor_list. */
public final class SponsorListBinding {
    public final CoordinatorLayout root;
    public final AppBarLayout appbar;
    public final RecyclerView recyclerView;
    public final Toolbar toolbar;

    /**
     * Only keeps references to the given views; it doesn't inflate or look anything up.
     */
    public SponsorListBinding(CoordinatorLayout root, AppBarLayout appbar, RecyclerView recyclerView, Toolbar toolbar) {
        this.root = root;
        this.appbar = appbar;
        this.recyclerView = recyclerView;
        this.toolbar = toolbar;
    }
}
