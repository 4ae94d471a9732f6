package unnamed

import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ixtetro.ui.fragment.OverrideEncryptedDnsFragment
import java.net.URI
import java.net.URISyntaxException

/** Back closes the open editor; enabled only while it is open. */
class EditorBackPressedCallback(private val fragment: OverrideEncryptedDnsFragment) : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        fragment.startContainerTransform(false, null)
    }
}

/** Swiping a server's row away deletes it (with undo). */
class ServerSwipeCallback(private val fragment: OverrideEncryptedDnsFragment) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START or ItemTouchHelper.END) {
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.bindingAdapterPosition
        val server = fragment.adapter.currentList.getOrNull(position) ?: return
        // The row comes back unless the removal below takes it out of the list.
        fragment.adapter.notifyItemChanged(position)
        fragment.removeServer(server)
    }
}

/** Keeps the embedded editor [container] shifted down by [topMargin] and the [list] unshifted after each layout. */
class ContainerLayoutChangeListener(
    private val container: View,
    private val list: RecyclerView,
    private val topMargin: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        container.translationY = topMargin.toFloat()
        list.translationY = 0F
    }
}

/** An encrypted DNS server: [address] is its URL (https:// for DoH, h3:// for DoH3, tls:// for DoT, quic:// for DoQ). */
class EncryptedDnsServer(val address: String)

object EncryptedDnsServerParser {
    private val SCHEMES = setOf("https", "h3", "tls", "quic")

    /** The server [text] names, or null when it is no encrypted DNS URL with a host. */
    @JvmStatic
    fun parse(text: String): EncryptedDnsServer? {
        val address = text.trim()
        val uri = try {
            URI(address)
        } catch (e: URISyntaxException) {
            return null
        }
        if (uri.scheme?.lowercase() !in SCHEMES || uri.host.isNullOrEmpty()) return null
        return EncryptedDnsServer(address)
    }
}

object DnsServerChecks {
    /** True when [server] is already in [current] other than as the entry being edited ([original]). */
    @JvmStatic
    fun isDuplicate(current: List<String>, server: EncryptedDnsServer, original: String?): Boolean =
        current.any { it != original && it == server.address }
}
