package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.ixtetro.R

/** View binding of item_status, a card of the main screen's status row (written like a generated one). */
class ItemStatusBinding(@JvmField val label: TextView) : ViewBinding {
    override fun getRoot(): TextView = label

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): ItemStatusBinding =
            ItemStatusBinding(inflater.inflate(R.layout.item_status, parent, false) as TextView)
    }
}
