package com.ixtetro.ui.fragment.settings

import ah.VpnRestartKeys
import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.ixtetro.R
import ei.DeviceInfo
import m6.BasePreferenceFragment
import w6.ServiceFlags

@Keep
class NotificationFragment : BasePreferenceFragment(R.xml.fragment_notification_settings) {
    override val restartVPNPreferenceKeys: Set<Int>
        get() = VpnRestartKeys.O

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If this key is absent from the preference XML, findPreference returns null and none of
        // this setup runs.
        findPreference<SwitchPreferenceCompat>(getString(R.string.setting_hide_status_bar_icon_and_notification_key))?.apply {
            if (DeviceInfo.isRestricted()) {
                // Only applies when DeviceInfo.isRestricted() is true.
                M(false)
            }
            // Hiding the icon and notification clears the status bar icon flag
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                ServiceFlags.showStatusBarIcon = !(newValue as Boolean)
                // Returning true lets the switch store the new value; false would reject the
                // change and keep the old setting.
                true
            }
        }
    }
}
