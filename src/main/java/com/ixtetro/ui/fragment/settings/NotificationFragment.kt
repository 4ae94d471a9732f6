package com.ixtetro.ui.fragment.settings

import ah.VpnRestartKeys
import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.ixtetro.R
import ei.DeviceInfo
import settings.BasePreferenceFragment
import w6.ServiceFlags

@Keep
class NotificationFragment : BasePreferenceFragment(R.xml.fragment_notification_settings) {
    override fun getRestartVPNPreferenceKeys(): Set<Int> = VpnRestartKeys.O

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If this key is absent from the preference XML, findPreference returns null and none of
        // this setup runs.
        findPreference<SwitchPreferenceCompat>(getString(R.string.setting_hide_status_bar_icon_and_notification_key))?.apply {
            if (DeviceInfo.isRestricted()) {
                // Only applies when DeviceInfo.isRestricted() is true.
                isEnabled = false
            }
            // Hiding the icon and notification clears the status bar icon flag
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                ServiceFlags.showStatusBarIcon = !(newValue as Boolean)
                // This listener takes the place of the base class's restart listener, so it
                // restarts the VPN itself; that returns true, which lets the switch store the value.
                restartListener.onPreferenceChange(preference, newValue)
            }
        }
    }
}
