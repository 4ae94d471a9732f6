/*
 * Tests NotificationFragment's switch for hiding the status bar icon and notification: on the test
 * SDK it is enabled, and turning it on clears ServiceFlags.showStatusBarIcon and asks a running
 * VPN to restart once, while on SDK N_MR1 it is disabled.
 */
package com.ixtetro.ui.fragment.settings

import android.os.Build
import androidx.preference.SwitchPreferenceCompat
import com.ixtetro.R
import com.ixtetro.ui.TestScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import W1.VpnState
import w6.ServiceFlags

@RunWith(RobolectricTestRunner::class)
class NotificationFragmentTest {
    @Before
    fun setUp() = TestScreens.startApp()

    private fun NotificationFragment.hideSwitch(): SwitchPreferenceCompat =
        findPreference(getString(R.string.setting_hide_status_bar_icon_and_notification_key))!!

    @Test
    fun hidingTheIconSetsTheServiceFlagAndRestartsTheVpn() {
        val fragment = TestScreens.host(NotificationFragment())
        VpnState.running.value = true
        val hide = fragment.hideSwitch()
        assertTrue(hide.isEnabled)
        hide.performClick()
        assertTrue(hide.isChecked)
        // The flag is the reverse of the switch: checked means the icon is not shown.
        assertFalse(ServiceFlags.showStatusBarIcon)
        assertEquals(1, TestScreens.restartRequests())
    }

    @Test
    fun restrictedDevicesCannotHideIt() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced through reflection for this case only; the finally block puts the real
        // value back so later tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            assertFalse(TestScreens.host(NotificationFragment()).hideSwitch().isEnabled)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
