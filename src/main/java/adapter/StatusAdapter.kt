/*
 * Shows the VPN-switch and public-IP cards with a single presenter whose view holder decides what
 * to show by the bound item. Binding the switch item starts observing VpnState.running with the
 * given lifecycle owner. Binding any other item shows the public-IP drawable and starts an IP
 * request tagged with the holder. Both paths end in updateState, which rebuilds the label from the
 * current item. Unbind drops the observer and cancels the holder's pending requests, so a recycled
 * holder is not updated for its old item.
 */
package adapter

import W1.VpnState
import android.graphics.drawable.Animatable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.android.volley.VolleyError
import com.app.network.IpInfoRequest
import com.app.network.Network
import com.app.network.ResponseListener
import com.ixtetro.R
import com.ixtetro.core.common.AppPrefs
import databinding.ItemStatusBinding
import org.json.JSONObject

/** The main screen's status row: the VPN switch and the public IP (shown or masked, "public_ip_visible"). */
class StatusAdapter(presenters: Presenters) : ArrayObjectAdapter(presenters) {

    /** One [ItemPresenter] for both items; the VPN card follows [VpnState.running] while [owner] lives. */
    class Presenters(owner: LifecycleOwner) : PresenterSelector() {
        private val presenter = ItemPresenter(owner)

        override fun getPresenter(item: Any?): Presenter = presenter

        override fun getPresenters(): Array<Presenter> = arrayOf(presenter)
    }

    class ItemPresenter(private val owner: LifecycleOwner) : Presenter() {

        class ViewHolder(val binding: ItemStatusBinding, private val owner: LifecycleOwner) :
            Presenter.ViewHolder(binding.root) {
            private var item: Any? = null
            private var ipText: CharSequence = ""
            /**
             * Any change of running relabels the card without animation. Keeping one observer
             * instance lets unbind remove exactly this observer.
             */
            private val runningObserver = Observer<Boolean> { updateState(false) }

            internal fun bind(item: Any?) {
                this.item = item
                // Items are compared by string equality, so anything other than vpnSwitchItem is
                // treated as the public-IP card.
                if (item == vpnSwitchItem) {
                    // The switch card clears any drawable that a recycled public-IP holder left
                    // behind.
                    binding.label.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                    VpnState.running.observe(owner, runningObserver)
                    updateState(false)
                } else {
                    binding.label.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.avd_public_ip, 0, 0, 0)
                    reload()
                }
            }

            internal fun unbind() {
                VpnState.running.removeObserver(runningObserver)
                Network.requestQueue.cancelAll(this)
                item = null
            }

            /** Shows the item's state; [animate] also runs the label's drawable. */
            fun updateState(animate: Boolean) {
                val context = binding.label.context
                binding.label.text = if (item == vpnSwitchItem) {
                    // A null running value reads as stopped.
                    context.getString(if (VpnState.running.value == true) R.string.status_vpn_running else R.string.status_vpn_stopped)
                } else {
                    // The IP is shown only when the preference is set; otherwise the hidden text
                    // stands in, while ipText keeps the last fetched value.
                    val visible = AppPrefs.getPreferences().getBoolean("public_ip_visible", false)
                    "${context.getString(R.string.public_ip)}\n${if (visible) ipText else context.getString(R.string.public_ip_hidden)}"
                }
                // Only callers passing true start the drawable, and only if it is Animatable;
                // every call inside this holder passes false.
                if (animate) {
                    (binding.label.compoundDrawablesRelative[0] as? Animatable)?.start()
                }
            }

            /** Fetches the public IP again (the IP-info service, setting "ip_info_url"). */
            fun reload() {
                val context = binding.label.context
                ipText = context.getString(R.string.fetching)
                updateState(false)
                val request = IpInfoRequest(object : ResponseListener<JSONObject> {
                    override fun onSuccess(response: JSONObject) {
                        // An empty or missing "ip" field counts as a failed fetch.
                        ipText = response.optString("ip").ifEmpty { context.getString(R.string.fetch_failed) }
                        updateState(false)
                    }

                    override fun onError(error: VolleyError) {
                        ipText = context.getString(R.string.fetch_failed)
                        updateState(false)
                    }
                })
                // Tagging the request with the holder lets unbind cancel it through
                // cancelAll(this).
                request.tag = this
                Network.requestQueue.add(request)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
            ViewHolder(ItemStatusBinding.inflate(LayoutInflater.from(parent.context), parent), owner)

        override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) =
            (viewHolder as ViewHolder).bind(item)

        override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) = (viewHolder as ViewHolder).unbind()
    }

    companion object {
        @JvmField
        val vpnSwitchItem = "vpn_switch"

        @JvmField
        val publicIpItem = "public_ip"
    }
}
