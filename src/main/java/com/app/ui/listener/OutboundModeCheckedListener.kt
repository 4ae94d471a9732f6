/*
 * Maps the newly checked toggle-group button to an OutboundMode, saves it through the shared
 * outboundMode setting and passes its key to ProxyStateListener.
 */
package com.app.ui.listener

import android.view.View
import com.app.core.OutboundMode
import com.app.ui.settings.outboundMode
import com.google.android.material.button.MaterialButtonToggleGroup
import com.ixtetro.R
import com.ixtetro.core.event.ProxyStateListener

/** The outbound-mode card's buttons: stores the pressed mode and tells the running VPN. */
class OutboundModeCheckedListener(view: View) : MaterialButtonToggleGroup.OnButtonCheckedListener {
    override fun onButtonChecked(group: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean) {
        // The group also reports the button being unchecked, so only the newly checked one counts
        // and each switch is handled once.
        if (!isChecked) return
        // An id outside the three buttons returns without storing anything.
        val mode = when (checkedId) {
            R.id.global -> OutboundMode.Global
            R.id.direct -> OutboundMode.Direct
            R.id.rule_based -> OutboundMode.Rule
            else -> return
        }
        outboundMode.value = mode
        ProxyStateListener.switchOutboundMode(mode.key)
    }
}
