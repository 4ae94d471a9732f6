/*
 * Drives drag-to-reorder for the hosts list together with HostsListFragment. Moves are applied to
 * the adapter through the fragment, and the fragment's drag fields are set when a drag starts and
 * cleared when the row is released. The list as it was before the drag is kept, so the save step
 * can compare it with the final order.
 */
package unnamed

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ixtetro.ui.fragment.HostsListFragment

/** Drag to reorder the hosts list; the new order is saved when the row is dropped. */
class HostsItemTouchCallback(private val fragment: HostsListFragment) : ItemTouchHelper.Callback() {
    /**
     * Snapshot of currentList taken at drag start; null while no drag runs.
     */
    private var listBeforeDrag: List<Host>? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    // Drags start from the row's handle (HostsAdapter).
    override fun isLongPressDragEnabled(): Boolean = false

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder,
    ): Boolean = fragment.swapHostsInAdapter(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            fragment.dragging = true
            fragment.dragView = viewHolder.itemView
            listBeforeDrag = fragment.adapter.currentList
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val before = listBeforeDrag
        val order = fragment.draggedOrder
        fragment.dragging = false
        fragment.dragView = null
        fragment.draggedOrder = null
        listBeforeDrag = null
        // Nothing is written when the drop leaves the order unchanged or when the fragment
        // recorded no order, for example a drag with no move.
        if (before != null && order != null && order != before) {
            fragment.saveListOrderInDatabase(before, order)
        }
    }
}
