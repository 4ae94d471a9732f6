/*
 * Holds the outbound-mode card's root, its title, the toggle group and its three mode buttons,
 * whose ids OutboundModeCheckedListener maps to modes.
 */
package com.app.databinding

import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

/** View binding of fragment_outbound_mode (written like a generated one). */
class OutboundModeBinding(
    private val rootView: MaterialCardView,
    @JvmField val direct: MaterialButton,
    @JvmField val global: MaterialButton,
    @JvmField val group: MaterialButtonToggleGroup,
    @JvmField val ruleBased: MaterialButton,
    @JvmField val title: MaterialTextView,
) : ViewBinding {
    /**
     * Returns the root card given to the constructor, as ViewBinding requires.
     */
    override fun getRoot(): MaterialCardView = rootView
}
