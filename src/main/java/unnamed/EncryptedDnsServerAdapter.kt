/*
 * Shows each server URL string in a row and reports taps to two callbacks given by the owner.
 * Click listeners are set once per holder and look up the row's item at click time, so a rebound
 * or moved row reports its present server.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.ixtetro.R

/** Rows of the encrypted DNS server list: a tap edits, the menu button opens the row's menu. */
class EncryptedDnsServerAdapter(
    private val onClick: (View, String) -> Unit,
    private val onMenu: (anchor: View, row: View, server: String) -> Unit,
) : ListAdapter<String, EncryptedDnsServerAdapter.Holder>(DIFF) {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.text)
        val menu: View = view.findViewById(R.id.menu)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_encrypted_dns_server, parent, false))
        // A row with no adapter position, such as one being removed, ignores the tap.
        holder.itemView.setOnClickListener { row -> serverOf(holder)?.let { onClick(row, it) } }
        // The menu callback gets the menu button as anchor and the whole row view.
        holder.menu.setOnClickListener { anchor -> serverOf(holder)?.let { onMenu(anchor, holder.itemView, it) } }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = getItem(position)
    }

    private fun serverOf(holder: Holder): String? =
        holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { currentList[it] }

    private companion object {
        /**
         * Strings are their own identity, so an edited URL counts as one removed row plus one
         * inserted row, not as a change.
         */
        val DIFF = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
            override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        }
    }
}
