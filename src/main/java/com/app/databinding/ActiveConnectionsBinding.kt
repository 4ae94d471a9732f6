/*
 * Holds the active-connections card's root and its title and count text views;
 * ConnectionCountObserver writes each new count into count.
 */
package com.app.databinding

import androidx.viewbinding.ViewBinding
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

/** View binding of fragment_active_connections (written like a generated one). */
class ActiveConnectionsBinding(
    private val rootView: MaterialCardView,
    @JvmField val count: MaterialTextView,
    @JvmField val title: MaterialTextView,
) : ViewBinding {
    override fun getRoot(): MaterialCardView = rootView
}
