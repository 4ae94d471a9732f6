package com.app.ui.settings

import com.app.core.OutboundMode
import com.ixtetro.core.common.AppPrefs

/** The stored outbound mode, read and written through AppPrefs under "outbound_mode". */
class OutboundModeSetting {
    var value: OutboundMode
        get() = OutboundMode.of(AppPrefs.getOutboundMode())
        set(mode) {
            AppPrefs.getPreferences().edit().putString("outbound_mode", mode.key).apply()
        }
}

val outboundMode = OutboundModeSetting()
