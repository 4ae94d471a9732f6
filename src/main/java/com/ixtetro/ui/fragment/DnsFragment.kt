/*
 * Shows the DNS server in use on a card and fetches it again on each connectivity broadcast. The
 * receiver is registered when the view is created. When the view is destroyed it is unregistered
 * and every request tagged with the fragment is cancelled. A fetch chains two requests: the string
 * from DnsServerRequest is passed to DnsServerInfoRequest, and that request's non-empty result
 * becomes the ip text. An empty or null result, or an error at either step, shows the fetch-failed
 * string.
 */
package com.ixtetro.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.android.volley.VolleyError
import com.app.databinding.DnsBinding
import com.app.network.DnsServerInfoRequest
import com.app.network.DnsServerRequest
import com.app.network.Network
import com.app.network.ResponseListener
import com.ixtetro.R
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

class DnsFragment : Fragment() {
    private lateinit var binding: DnsBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_dns, container, false)
        // Bind the layout's views by hand; fail on the first one that is missing
        var missingId = R.id.ip
        val ip = view.findViewById<MaterialTextView>(R.id.ip)
        if (ip != null) {
            missingId = R.id.title
            val title = view.findViewById<MaterialTextView>(R.id.title)
            if (title != null) {
                binding = DnsBinding(view as MaterialCardView, ip, title)
                return binding.root
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registering here keeps the receiver's lifetime inside the view's, so onReceive does not
        // touch binding before onCreateView has set it.
        view.context.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onDestroyView() {
        requireContext().unregisterReceiver(connectivityReceiver)
        // Both steps of a fetch carry this fragment as their tag, so this drops whichever is
        // pending and no callback writes to a destroyed view.
        Network.requestQueue.cancelAll(this)
        super.onDestroyView()
    }

    /**
     * Held in a property so the same instance is passed to both registerReceiver and
     * unregisterReceiver.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let {
                // The extra defaults to false, so a broadcast that lacks it counts as connected
                // and starts a fetch.
                if (it.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    binding.ip.setText(R.string.no_network)
                } else {
                    // Replaces any earlier result or failure text while the new fetch is running.
                    binding.ip.setText(R.string.fetching)
                    val listener = object : ResponseListener<String?> {
                        override fun onSuccess(result: String?) {
                            if (result.isNullOrEmpty()) {
                                // A null or empty first result skips the second request entirely.
                                showFetchFailed(this@DnsFragment)
                            } else {
                                // The second request is created inside the first one's success
                                // callback, so the two always run in order.
                                val request = DnsServerInfoRequest(result, object : ResponseListener<String?> {
                                    override fun onSuccess(result: String?) {
                                        // takeIf turns an empty string into null, so both null and
                                        // empty fall through the elvis to the failure text; a
                                        // non-empty string passes through also unchanged and skips
                                        // it.
                                        result?.takeIf { it.isNotEmpty() }?.also {
                                            binding.ip.text = it
                                        } ?: showFetchFailed(this@DnsFragment)
                                    }

                                    override fun onError(error: VolleyError) {
                                        error.printStackTrace()
                                        showFetchFailed(this@DnsFragment)
                                    }
                                })
                                // Tagged the same way as the outer request so that cancelAll in
                                // onDestroyView also reaches it.
                                request.setTag(this@DnsFragment)
                                Network.requestQueue.add(request)
                            }
                        }

                        override fun onError(error: VolleyError) {
                            error.printStackTrace()
                            showFetchFailed(this@DnsFragment)
                        }
                    }
                    val request = DnsServerRequest(listener)
                    request.setTag(this@DnsFragment)
                    Network.requestQueue.add(request)
                }
            }
        }
    }

    companion object {
        /**
         * Takes the fragment as a parameter because the companion has no fragment instance of its
         * own.
         */
        private fun showFetchFailed(fragment: DnsFragment) {
            fragment.binding.ip.setText(R.string.fetch_failed)
        }
    }
}
