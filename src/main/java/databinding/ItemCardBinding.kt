package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.ixtetro.R

/** View binding of item_card, the main screen's and the proxy grid's cards (written like a generated one). */
class ItemCardBinding(
    private val rootView: ViewGroup,
    @JvmField val title: TextView,
    @JvmField val subtitle: TextView,
    @JvmField val check: TextView,
) : ViewBinding {
    override fun getRoot(): ViewGroup = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): ItemCardBinding {
            val root = inflater.inflate(R.layout.item_card, parent, false) as ViewGroup
            return ItemCardBinding(root, root.findViewById(R.id.title)!!, root.findViewById(R.id.subtitle)!!,
                root.findViewById(R.id.check)!!)
        }
    }
}
