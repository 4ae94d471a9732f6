/*
 * Binds Host rows and turns row taps, delete taps and handle touches into calls on the owner's
 * callbacks and the shared ItemTouchHelper. Listeners are set once when a holder is made and read
 * the row's current item when they fire. DiffUtil matches rows by database id.
 */
package unnamed

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.ixtetro.R

/** Rows of the hosts list: a tap edits, the delete button deletes, the handle drags. */
class HostsAdapter(
    private val itemTouchHelper: ItemTouchHelper,
    private val onEdit: (View, Host) -> Unit,
    private val onDelete: (Host) -> Unit,
) : ListAdapter<Host, HostsAdapter.Holder>(DIFF) {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val hostname: TextView = view.findViewById(R.id.hostname)
        val addresses: TextView = view.findViewById(R.id.addresses)
        val delete: View = view.findViewById(R.id.delete)
        val dragHandle: View = view.findViewById(R.id.drag_handle)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_host, parent, false))
        holder.itemView.setOnClickListener { view ->
            currentItem(holder)?.let { onEdit(view, it) }
        }
        holder.delete.setOnClickListener { currentItem(holder)?.let(onDelete) }
        // Pressing the handle starts a drag at once, with no long press; returning false leaves
        // the event to other handlers.
        holder.dragHandle.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) itemTouchHelper.startDrag(holder)
            false
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val host = getItem(position)
        holder.hostname.text = host.hostname
        holder.addresses.text = host.addresses
    }

    /**
     * NO_POSITION, for example for a row being animated out, yields null, so the tap is dropped.
     */
    private fun currentItem(holder: Holder): Host? =
        holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { currentList[it] }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<Host>() {
            // The same id means the same row, so an edited host updates in place; position is part
            // of equals, so a reorder also rebinds the row.
            override fun areItemsTheSame(oldItem: Host, newItem: Host) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: Host, newItem: Host) = oldItem == newItem
        }
    }
}
