package w6

import com.ixtetro.R
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.log.AppHolder

/** Flags the VPN service reads when it (re)starts. */
object ServiceFlags {
    /** Whether the service shows its status bar icon and notification; starts from the stored setting. */
    @JvmStatic
    var showStatusBarIcon: Boolean = !AppPrefs.getPreferences().getBoolean(
        AppHolder.getContext().getString(R.string.setting_hide_status_bar_icon_and_notification_key), false)
}
