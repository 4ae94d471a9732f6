/*
 * Holds the web_view layout's root LinearLayout, its WebView, title and loading view. inflate
 * builds it without a parent.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.ixtetro.R
import android.webkit.WebView

/** View binding of web_view (written like a generated one). */
class WebViewBinding(
    private val rootView: LinearLayout,
    @JvmField val webView: WebView,
    @JvmField val title: TextView,
    @JvmField val loading: View,
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): WebViewBinding {
            // With a null parent, the root's layout_ attributes from the XML are not applied. Each
            // !! throws if an id is missing from the layout.
            val root = inflater.inflate(R.layout.web_view, null, false) as LinearLayout
            return WebViewBinding(root, root.findViewById(R.id.web_view)!!, root.findViewById(R.id.title)!!,
                root.findViewById(R.id.loading)!!)
        }
    }
}
