/*
 * Renders each grid item as a card through one presenter that holds the profile, group and
 * listener given at construction. Items must be Key objects. Binding looks up the proxy by name in
 * the profile, takes its latency from LatencyTester and asks the listener whether to show the
 * check mark. The mark therefore changes only when a card is bound again.
 */
package D1

import K1.ProxyItemListener
import Y1.Key
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import com.ixtetro.R
import com.ixtetro.core.profile.Profile
import com.ixtetro.core.profile.group.ProxyGroup
import databinding.ItemCardBinding
import latency.LatencyTester

/** The proxy grid of a group: a card per member with its server, latency and the selection mark. */
class ProxyAdapter(params: Params) : ArrayObjectAdapter(ProxyPresenter(params)) {

    class Params(val profile: Profile, val group: ProxyGroup, val itemListener: ProxyItemListener)

    private class ProxyPresenter(private val params: Params) : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val binding = ItemCardBinding.inflate(LayoutInflater.from(parent.context), parent)
            // The binding is kept in the view's tag so onBindViewHolder can reach the card's views
            // without another lookup. The cast there relies on every view coming from this method.
            return ViewHolder(binding.root).also { it.view.tag = binding }
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            val binding = viewHolder.view.tag as ItemCardBinding
            val key = item as Key
            val proxy = params.profile.getProxy(key.proxyName)
            // When LatencyTester has no value for the proxy, the latency_untested string is shown
            // instead.
            val delay = LatencyTester.delayOf(key.proxyName) ?: viewHolder.view.context.getString(R.string.latency_untested)
            binding.title.text = key.proxyName
            // If the proxy is missing from the profile or has no server, the subtitle holds only
            // the latency.
            binding.subtitle.text = if (proxy?.server != null) "${proxy.server}:${proxy.port}\n$delay" else "$delay"
            binding.check.visibility = if (params.itemListener.isSelected(key)) View.VISIBLE else View.INVISIBLE
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        }
    }
}
