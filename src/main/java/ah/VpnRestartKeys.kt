package ah

import com.ixtetro.R

/** Settings whose change needs the VPN restarted, per settings screen. */
object VpnRestartKeys {
    /** Notification settings. */
    val O: Set<Int> = setOf(R.string.setting_hide_status_bar_icon_and_notification_key)
}
