/*
 * Shows the device's public IP, location and ISP on a card, with the address masked unless the
 * title is activated. Each connectivity broadcast resets the text and, when connected, sends an
 * IpInfoRequest tagged with the fragment; the JSON reply fills ipText and the isp line. ipText
 * holds the latest address or status apart from the view, and updateIpText either copies it in or
 * writes a mask, so a visibility change needs no refetch. The receiver and any pending requests
 * are released in onDestroyView.
 */
package com.ixtetro.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.android.volley.VolleyError
import com.app.databinding.PublicIpBinding
import com.app.network.IpInfoRequest
import com.app.network.Network
import com.app.network.ResponseListener
import com.app.ui.listener.IpVisibilityClickListener
import com.ixtetro.R
import com.ixtetro.core.common.AppPrefs
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import logcat.logcat
import org.json.JSONObject

class PublicIPFragment : Fragment() {
    private lateinit var binding: PublicIpBinding
    /**
     * Holds the unmasked address or status text; set in onCreate so updateIpText has a value
     * before any broadcast arrives.
     */
    private lateinit var ipText: CharSequence

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ipText = getString(R.string.fetching)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_public_ip, container, false)
        // Bind the layout's views by hand; fail on the first one that is missing
        var missingId = R.id.ip
        val ip = view.findViewById<MaterialTextView>(R.id.ip)
        if (ip != null) {
            missingId = R.id.isp
            val isp = view.findViewById<MaterialTextView>(R.id.isp)
            if (isp != null) {
                missingId = R.id.title
                val title = view.findViewById<MaterialTextView>(R.id.title)
                if (title != null) {
                    binding = PublicIpBinding(view as MaterialCardView, ip, isp, title)
                    return binding.root
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.context.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // The stored flag defaults to false, so the address starts masked; isActivated on the
        // title serves as the visibility state.
        binding.title.isActivated = AppPrefs.getPreferences().getBoolean("public_ip_visible", false)
        // Runs once so the view shows the fetching text or the mask before the first broadcast.
        updateIpText()
        binding.title.setOnClickListener(IpVisibilityClickListener(this@PublicIPFragment))
    }

    override fun onDestroyView() {
        requireContext().unregisterReceiver(connectivityReceiver)
        Network.requestQueue.cancelAll(this)
        super.onDestroyView()
    }

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            logcat { "onReceive() called with: context = $context, intent = $intent" }
            intent?.let {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Re-reads NetworkInfo for the broadcast's network type; info is only logged and
                // does not affect the branch below.
                val info = it.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)?.let { networkInfo ->
                    manager.getNetworkInfo(networkInfo.type)
                }
                logcat { "info: $info" }
                if (it.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    logcat { "EXTRA_NO_CONNECTIVITY" }

                    ipText = getText(R.string.no_network)
                    updateIpText()
                    // The isp line is cleared in both branches so an old location and ISP never
                    // appear next to new status text.
                    binding.isp.text = ""
                } else {

                    ipText = getString(R.string.fetching)
                    updateIpText()
                    binding.isp.text = ""

                    val listener = object : ResponseListener<JSONObject> {
                        override fun onSuccess(response: JSONObject) {
                            logcat { "onResponse() called with: response = $response" }
                            // optString returns an empty string for a missing key, so a reply
                            // without ip goes to the failure branch.
                            val ip = response.optString("ip")
                            val isp = response.optString("isp")
                            // Falls back to country only when city is absent; for example, a reply
                            // with country "DE" and no city gives location "DE".
                            val location = response.optString("city", response.optString("country"))
                            if (ip.isNotEmpty()) {

                                ipText = ip
                                updateIpText()

                                // With an ip but no isp, the line stays empty from the clearing
                                // above even when the location is known.
                                if (isp.isNotEmpty()) {
                                    binding.isp.text = "$location\n$isp"
                                }
                            } else {
                                showFetchFailed(this@PublicIPFragment)
                            }
                        }

                        override fun onError(error: VolleyError) {
                            error.printStackTrace()

                            showFetchFailed(this@PublicIPFragment)
                        }
                    }
                    val request = IpInfoRequest(listener)
                    request.setTag(this@PublicIPFragment)
                    Network.requestQueue.add(request)
                }
            }
        }
    }

    // Shows the address only while the title is activated, a mask otherwise
    internal fun updateIpText() {
        binding.ip.text = if (binding.title.isActivated) ipText else "*.*.*.*"
    }

    companion object {
        /**
         * Resets every piece of state the success path sets, so a failure after an earlier result
         * leaves no stale ISP text.
         */
        private fun showFetchFailed(fragment: PublicIPFragment) {

            fragment.ipText = fragment.getText(R.string.fetch_failed)
            fragment.updateIpText()
            fragment.binding.isp.text = ""
        }
    }
}
