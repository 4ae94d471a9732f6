package unnamed

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.ixtetro.ui.fragment.HostsListFragment

/** Shows the toolbar's divider while the list is scrolled away from its top. */
class ToolbarDividerScrollListener(private val fragment: HostsListFragment) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        fragment._binding?.toolbarDivider?.isVisible = recyclerView.canScrollVertically(-1)
    }
}
