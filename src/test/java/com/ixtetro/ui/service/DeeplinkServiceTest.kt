/*
 * Tests DeeplinkService, started with a single extra: ssp with a start or stop path, or
 * profile_name with a profile to switch to. Each test saves two profiles, home and work, sharing
 * one config text, and reads the intents the service sends to SurfboardVpn from Robolectric's
 * started-service queue. runVpn then starts SurfboardVpn with such an intent under the
 * ShadowTunBuilder shadow, whose tun is an empty cache file, and every service built that way is
 * destroyed after the test.
 */
package com.ixtetro.ui.service

import android.content.Intent
import com.ixtetro.R
import com.ixtetro.activity.MainActivity
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.core.profile.Profile
import com.ixtetro.database.AppDatabase
import com.ixtetro.log.AppHolder
import com.ixtetro.service.ShadowTunBuilder
import com.ixtetro.service.ShadowTunBuilder.Companion.waitFor
import com.ixtetro.service.SurfboardVpn
import W1.VpnLauncher
import W1.VpnState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import unnamed.Host
import vpn.VpnConfig
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class DeeplinkServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One proxy A, a select group Proxy choosing between A and DIRECT, and a final rule to Proxy;
     * the start intent is expected to map both Proxy and GLOBAL to A.
     */
    private val text = "[Proxy]\nA = http, 127.0.0.1, 1\n[Proxy Group]\nProxy = select, A, DIRECT\n[Rule]\nFINAL,Proxy\n"

    @Before
    fun setUp() {
        AppHolder.init(app)
        // A null prepare result means VPN permission is already granted; the last test sets an
        // intent to require it.
        ShadowVpnService.setPrepareResult(null)
        // Shared selection and VPN status are cleared so nothing carries over between tests.
        ProfileManager.selectedProfile.value = null
        VpnState.statusFlow.value = null
        ShadowTunBuilder.tun = File(app.cacheDir, "tun").apply { writeBytes(ByteArray(0)) }
        for (name in listOf("home", "work")) ProfileManager.getInstance().saveProfile(Profile(name, text))
    }

    private val vpns = ArrayList<ServiceController<SurfboardVpn>>()

    @After
    fun tearDown() = vpns.forEach { it.destroy() }

    private fun runVpn(start: Intent) {
        // startCommand(0, 1) passes flags 0 and start id 1.
        vpns.add(Robolectric.buildService(SurfboardVpn::class.java, start).create().startCommand(0, 1))
    }

    /** Starts the deep link service with one extra and waits until its command is done and it stopped. */
    private fun deeplink(key: String, value: String) {
        val intent = Intent(app, DeeplinkService::class.java).putExtra(key, value)
        val service = Robolectric.buildService(DeeplinkService::class.java, intent).create().startCommand(0, 1).get()
        // waitFor polls until the service has stopped itself, so its work is done before the test
        // reads the queues.
        waitFor("the command") { shadowOf(service).isStoppedBySelf }
    }

    private fun vpnStart(): Intent {
        // nextStartedService removes the oldest started intent, so each call consumes one start.
        val start = shadowOf(app).nextStartedService
        assertEquals(SurfboardVpn::class.java.name, start.component!!.className)
        assertTrue(start.getBooleanExtra("start", false))
        return start
    }

    @Test
    fun startsAndStopsTheSelectedProfile() {
        ProfileManager.getInstance().selectProfile("home")
        // These prefs shape the config in the start intent: extra_config is x yet arrives empty,
        // and the auto-fix switch is off.
        AppPrefs.getPreferences().edit().putString("extra_config", "x")
            .putBoolean(app.getString(R.string.setting_auto_fix_dns_poisoning_key), false)
            .putStringSet(app.getString(R.string.setting_override_encrypted_dns_v2_key), setOf("https://127.0.0.1/dns-query")).commit()
        AppDatabase.getInstance().hostDao().insert(Host().apply { hostname = "NAS.home"; addresses = "10.0.0.7,::7" })
        deeplink("ssp", "///start")
        val start = vpnStart()
        val config = start.getSerializableExtra("vpn_config") as VpnConfig
        assertEquals(mapOf("Proxy" to "A", "GLOBAL" to "A"), config.proxyMap)
        assertEquals("", config.extraConfig)
        assertEquals(listOf(true, false), listOf(config.forceRemoteDns, config.autoFixDnsPoisoning))
        assertEquals(listOf("https://127.0.0.1/dns-query"), config.customDnsServers)
        assertEquals(mapOf("nas.home" to listOf("10.0.0.7", "::7")), config.hosts)
        // The profile text is written unchanged to the file VpnLauncher.configFile returns.
        assertEquals(text, VpnLauncher.configFile().readText())
        runVpn(start)

        deeplink("ssp", "///start")
        // With the VPN running, a second start sends no intent, while stop sends one whose start
        // extra is false.
        assertNull(shadowOf(app).nextStartedService)
        deeplink("ssp", "///stop")
        assertFalse(shadowOf(app).nextStartedService.getBooleanExtra("start", true))
    }

    @Test
    fun togglesToAnotherProfileOnceTheOldTunnelStopped() {
        ProfileManager.getInstance().selectProfile("home")
        deeplink("ssp", "///start")
        runVpn(vpnStart())

        deeplink("profile_name", "work")
        // Switching by name stores the selection under selected_profile_name.
        assertEquals("work", AppPrefs.getPreferences().getString("selected_profile_name", null))
        vpnStart() // the running service restarting itself on the new selection
        vpnStart() // the deep link's own start, once the old tunnel stopped
        assertEquals(false, VpnState.running.value)
    }

    @Test
    fun asksForThePermissionAndReportsAMissingProfile() {
        deeplink("ssp", "///start")
        // With no profile selected, start only shows a toast.
        assertEquals(app.getString(R.string.no_valid_profiles_existed), ShadowToast.getTextOfLatestToast())

        // A non-null prepare intent means permission is missing: the deep link opens MainActivity
        // and starts no VPN.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.PREPARE"))
        deeplink("profile_name", "home")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedService)
    }
}
