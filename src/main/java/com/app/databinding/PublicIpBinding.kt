/*
 * Holds the public-IP card's root and its title, ip and isp text views for the fragment to fill.
 */
package com.app.databinding

import androidx.viewbinding.ViewBinding
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

/** View binding of fragment_public_ip (written like a generated one). */
class PublicIpBinding(
    private val rootView: MaterialCardView,
    @JvmField val ip: MaterialTextView,
    @JvmField val isp: MaterialTextView,
    @JvmField val title: MaterialTextView,
) : ViewBinding {
    /**
     * Returns the root card given at construction.
     */
    override fun getRoot(): MaterialCardView = rootView
}
