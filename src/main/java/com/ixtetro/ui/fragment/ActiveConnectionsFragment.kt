/*
 * Shows a card whose views are bound by hand from the inflated layout, then passes the fragment to
 * a ConnectionCountObserver that watches ConnectionCounter.activeConnections. The observation
 * lasts only as long as the fragment's view lifecycle.
 */
package com.ixtetro.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.app.core.ConnectionCounter
import com.app.databinding.ActiveConnectionsBinding
import com.app.ui.listener.ConnectionCountObserver
import com.ixtetro.R
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

class ActiveConnectionsFragment : Fragment() {
    /**
     * Set only in onCreateView, so reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var binding: ActiveConnectionsBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_active_connections, container, false)
        // Bind the layout's views by hand; fail on the first one that is missing
        var missingId = R.id.count
        val count = view.findViewById<MaterialTextView>(R.id.count)
        if (count != null) {
            missingId = R.id.title
            val title = view.findViewById<MaterialTextView>(R.id.title)
            if (title != null) {
                // The cast assumes the layout root is a MaterialCardView; any other root throws
                // ClassCastException.
                binding = ActiveConnectionsBinding(view as MaterialCardView, count, title)
                return binding.root
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Passing viewLifecycleOwner ties the observation to the view rather than to the fragment,
        // so it ends when the view is destroyed and a recreated view registers again.
        ConnectionCounter.activeConnections.observe(viewLifecycleOwner, ConnectionCountObserver(this))
    }
}
