package adapter

import Y1.Key
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import com.ixtetro.R
import databinding.ItemCardBinding
import latency.LatencyTester

/** The main screen's proxy-groups row: a card per group of the selected profile, with its choice and latency. */
class ProxyGroupsAdapter(presenter: ProxyGroupPresenter) : ArrayObjectAdapter(presenter) {

    class ProxyGroupPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val binding = ItemCardBinding.inflate(LayoutInflater.from(parent.context), parent)
            return ViewHolder(binding.root).also { it.view.tag = binding }
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            val binding = viewHolder.view.tag as ItemCardBinding
            binding.check.visibility = View.INVISIBLE
            if (item is Key) {
                binding.title.text = item.proxyGroupName
                val delay = LatencyTester.delayOf(item.proxyName)
                    ?: viewHolder.view.context.getString(R.string.latency_untested)
                binding.subtitle.text = "${item.proxyName}\n$delay"
            } else {
                binding.title.setText(R.string.no_proxy_group)
                binding.subtitle.text = null
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        }
    }

    companion object {
        /** The row's only item while the selected profile has no group (or none is selected). */
        @JvmField
        val placeholderItem = Any()
    }
}
