/*
 * Runs the SurfboardVpn service end to end under Robolectric with ShadowTunBuilder. The test
 * writes hand-built IPv4 packets to the tun file and reads the engine's replies from it. The
 * shared profile points proxy A at a port with nothing listening and B at a listening socket, so
 * each group has one dead and one live member. Tests start the service as the system would,
 * through startFromSettings or deliverRestart, which hand it the intents it sends itself, in
 * order. They then check the VpnConfig it builds, its foreground notification, rows in the records
 * table, DNS answers and the effect of settings changes. Results appear asynchronously, so tests
 * poll with waitFor.
 */
package com.ixtetro.service

import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.widget.TextView
import androidx.preference.SwitchPreferenceCompat
import com.ixtetro.R
import com.ixtetro.SurfboardVpnService
import com.ixtetro.core.TrafficMonitor
import com.ixtetro.activity.MainActivity
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.core.profile.Profile
import com.ixtetro.database.AppDatabase
import com.ixtetro.fragment.MainFragment
import com.ixtetro.ui.TestScreens
import com.ixtetro.ui.fragment.OutboundModeFragment
import com.ixtetro.ui.fragment.SpeedSparkFragment
import com.ixtetro.ui.fragment.settings.DnsSettingsFragment
import com.ixtetro.ui.fragment.settings.NotificationFragment
import com.ixtetro.ui.service.DeeplinkService
import com.ixtetro.log.AppHolder
import com.ixtetro.service.ShadowTunBuilder.Companion.waitFor
import O1.ProfileSaver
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import unnamed.Host
import vpn.VpnConfig
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import w6.ServiceFlags

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class SurfboardVpnTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Listens on a free port, so connections to B are accepted.
     */
    private val open = ServerSocket(0)
    /**
     * Bound and closed at once, so nothing listens on this port and connections to A fail.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }
    /**
     * Proxy selects between A and B, Auto tests only A, and Fast tests both. example.com domains
     * go to Proxy and everything else goes DIRECT.
     */
    private val text = "[Proxy]\nA = http, 127.0.0.1, $closedPort\nB = http, 127.0.0.1, ${open.localPort}\n" +
        "[Proxy Group]\nProxy = select, A, B\nAuto = url-test, A, url=http://127.0.0.1/\nFast = url-test, A, B, url=http://127.0.0.1/\n" +
        "[Rule]\nDOMAIN-SUFFIX,example.com,Proxy\nFINAL,DIRECT\n"

    @Before
    fun setUp() {
        AppHolder.init(app)
        // Each test starts with no selected profile; the test without a selected profile relies on
        // this.
        ProfileManager.selectedProfile.value = null
        // Each test gets an empty tun file, so what resolve reads back comes only from packets
        // written in that test.
        ShadowTunBuilder.tun = File(app.cacheDir, "tun").apply { writeBytes(ByteArray(0)) }
    }

    @After
    fun tearDown() {
        open.close()
        // Resets the flag so that a notification setting changed in one test does not carry into
        // the next.
        ServiceFlags.showStatusBarIcon = true
    }

    private fun select(name: String) {
        ProfileManager.getInstance().saveProfile(Profile(name, text))
        ProfileManager.getInstance().selectProfile(name)
    }

    /** Starts as the system does for always-on VPN, then delivers the start the service sends itself. */
    private fun startFromSettings(): Pair<ServiceController<SurfboardVpn>, Intent> {
        val controller = Robolectric.buildService(SurfboardVpn::class.java, Intent(VpnService.SERVICE_INTERFACE)).create()
        // The first start writes the selected profile to the config file and sends the service a
        // start intent, which is taken here before it is delivered.
        controller.startCommand(0, 1)
        val start = shadowOf(app).nextStartedService
        // The file is written asynchronously, so the test polls until it holds the full profile
        // text.
        waitFor("profile file") { VpnLauncher.configFile().readText() == text }
        // Delivered with a later start id, as the system would give a second start.
        controller.withIntent(start).startCommand(0, 2)
        return controller to start
    }

    @Test
    fun startVpnBuildsConfigFromSettingsAndComesUpInForeground() {
        select("home")
        // One plain domain and one wildcard. The config below lists the wildcard as a.test, so the
        // leading *. is dropped.
        AppDatabase.getInstance().openHelper.writableDatabase
            .execSQL("INSERT INTO managed_domains (name, value) VALUES ('b.example.org', 'DIRECT'), ('*.a.test', 'Proxy')")
        AppPrefs.getPreferences().edit()
            .putBoolean(app.getString(R.string.pref_key_mixed_port_enable), true)
            .putString(app.getString(R.string.pref_key_mix_port_bind_address), AppPrefs.getListenAddressValues()[1])
            .putString(app.getString(R.string.pref_key_mixed_port_port), "7890")
            .putBoolean("using_white_list_mode", true).putStringSet("white_list", setOf("com.example.app"))
            .putString(app.getString(R.string.pref_key_dns_mode), AppPrefs.getTunOptionValues()[1])
            .putInt(app.getString(R.string.pref_key_mtu), 1400).commit()

        val (controller, start) = startFromSettings()

        assertEquals(SurfboardVpn::class.java.name, start.component!!.className)
        assertTrue(start.getBooleanExtra("start", false))
        val config = start.getSerializableExtra("vpn_config") as VpnConfig
        assertEquals("rule_based", config.mode)
        // Before any latency test has run, every group and GLOBAL point to their first member, A.
        assertEquals(mapOf("Proxy" to "A", "Auto" to "A", "Fast" to "A", "GLOBAL" to "A"), config.proxyMap)
        assertEquals(listOf("b.example.org" to "DIRECT", "a.test" to "Proxy"), config.ruleMap.toList())
        assertTrue(config.bypassWhiteListMode)
        assertEquals(setOf("com.example.app"), config.bypassList)
        assertEquals(listOf(InetSocketAddress("127.0.0.1", 7890), InetSocketAddress("127.0.0.1", 1235)), config.proxyFixedMap)
        assertTrue(config.dualDnsEnabled)
        assertEquals(1400, config.mtu)

        val notification = shadowOf(controller.get()).lastForegroundNotification
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(true, VpnState.running.value)
        controller.destroy()
    }

    @Test
    fun withoutSelectedProfileStartVpnOnlyLogs() {
        val controller = Robolectric.buildService(SurfboardVpn::class.java, Intent(VpnService.SERVICE_INTERFACE)).create()
        controller.startCommand(0, 1)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(VpnLauncher.configFile().exists())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun startsByMainFragmentsIntent() {
        val profile = Profile("home", text)
        // The start intent already carries a VpnConfig, so only the profile file needs to be
        // written first.
        ProfileSaver(profile, FileOutputStream(VpnLauncher.configFile())).run()
        val config = VpnConfig("rule_based", mapOf("Proxy" to "B"), false, emptySet(), false, true, false, false,
            false, true, null, null, true, false, false, false, 1500, emptyMap())
        val intent = Intent(app, SurfboardVpn::class.java).putExtra("start", true).putExtra("vpn_config", config)
        // A single start brings the VPN up, unlike the always-on path, which needs two.
        val controller = Robolectric.buildService(SurfboardVpn::class.java, intent).create().startCommand(0, 1)

        assertEquals(true, VpnState.running.value)
        assertTrue(shadowOf(controller.get()).lastForegroundNotification != null)
        controller.destroy()
    }

    @Test
    fun runningLogsConnectionsTestsGroupsAndFollowsTheSelection() {
        select("home")
        val (controller, _) = startFromSettings()
        val service = controller.get()

        // Fast: B answers, so it is chosen and stored; Auto: nothing answers, so it fails.
        waitFor("Fast stored") { AppPrefs.getPreferences().getString("proxy_group_selection:home:Fast", null) == "B" }
        waitFor("Auto failed") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.service_proxy_failed, "Auto") }

        FileOutputStream(ShadowTunBuilder.tun, true).use { it.write(tcpSyn(resolve("www.example.com"))) }
        waitFor("record") { records() == listOf("www.example.com|DOMAIN-SUFFIX,example.com|A") }
        // A connection from the app's own package. Once the handler has run, the count is still 1,
        // so this connection is not recorded.
        service.logConnection(app.packageName, "own.example.com", "FINAL", null, "DIRECT")
        shadowOf(service.handler!!.looper).idle()
        assertEquals(1, records().size)

        // Selecting another profile while running stops the VPN and queues a new start with work
        // as the current profile.
        ProfileManager.getInstance().saveProfile(Profile("work", text))
        ProfileManager.getInstance().selectProfile("work")
        assertEquals(false, VpnState.running.value)
        val restart = shadowOf(app).nextStartedService
        assertTrue(restart.getBooleanExtra("start", false))
        assertEquals("work", B0.ProfileHolder.current!!.name)
        controller.destroy()
    }

    @Test
    fun stopReleasesTheTunnel() {
        select("home")
        val (controller, _) = startFromSettings()
        VpnLauncher.stop(app)
        // VpnLauncher.stop only sends an intent; the stop takes effect when that intent is
        // delivered to the service.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)

        assertEquals(false, VpnState.running.value)
        assertFalse(controller.get().isRunning)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertNull(shadowOf(controller.get()).lastForegroundNotification)
    }

    /** Delivers a restart (VpnLauncher.restart) as the system would: the stop, the deep link, its start of the VPN. */
    private fun deliverRestart(vpn: ServiceController<SurfboardVpn>): VpnConfig {
        // The first queued intent is the stop, and the VPN is down before the deep link runs.
        vpn.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals(false, VpnState.running.value)
        val deeplink = Robolectric.buildService(DeeplinkService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        // The deep link service stops itself after sending the VPN start, which is then delivered
        // with the next start id.
        waitFor("the deep link's start") { shadowOf(deeplink).isStoppedBySelf }
        val start = shadowOf(app).nextStartedService
        vpn.withIntent(start).startCommand(0, 3)
        return start.getSerializableExtra("vpn_config") as VpnConfig
    }

    /** The address the engine answers for [name]. */
    private fun resolve(name: String): ByteArray {
        val tun = ShadowTunBuilder.tun
        // Length before the query is written. Growth beyond the query's own size means an answer
        // has been appended.
        val queryEnd = tun.length()
        FileOutputStream(tun, true).use { it.write(dnsQuery(name)) }
        waitFor("DNS answer") { tun.length() > queryEnd + dnsQuery(name).size }
        // The query asks for an A record, whose answer ends with the four address bytes, for
        // example 10, 0, 0, 7 for nas.home.
        return tun.readBytes().takeLast(4).toByteArray()
    }

    @Test
    fun aDnsSettingChangeRestartsItOnTheHostsList() {
        select("home")
        ShadowVpnService.setPrepareResult(null) // the user let the app run a VPN
        MainFragment.startVpn(app, ProfileManager.getInstance().currentProfile)
        waitFor("profile file") { VpnLauncher.configFile().readText() == text }
        val vpn = Robolectric.buildService(SurfboardVpn::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // A hosts entry with one IPv4 and one IPv6 address; the A query below gets the IPv4
        // address.
        AppDatabase.getInstance().hostDao().insert(Host().apply { hostname = "nas.home"; addresses = "10.0.0.7, ::7" })
        val dns = TestScreens.host(DnsSettingsFragment())
        // Flipping the force remote DNS switch triggers a restart, and the new config has
        // forceRemoteDns false.
        dns.findPreference<SwitchPreferenceCompat>(dns.getString(R.string.setting_force_remote_dns_key))!!.performClick()

        val config = deliverRestart(vpn)
        assertEquals(true, VpnState.running.value)
        assertFalse(config.forceRemoteDns)
        // The restart goes through SurfboardVpn only; no started intent names SurfboardVpnService.
        assertTrue(shadowOf(app).allStartedServices.none { it.component!!.className == SurfboardVpnService::class.java.name })
        assertEquals(listOf<Byte>(10, 0, 0, 7), resolve("nas.home").toList())
        vpn.destroy()
    }

    @Test
    fun theSpeedCardShowsItsTraffic() {
        select("home")
        val (vpn, _) = startFromSettings()
        // Cleared so the card begins with its empty text, which is saved in none.
        TrafficMonitor.speed.value = null
        val card = TestScreens.host(SpeedSparkFragment())
        val upload = card.requireView().findViewById<TextView>(R.id.upload_value)
        val none = upload.text.toString()
        resolve("www.example.com")
        // Each poll advances the main looper by one second so periodic speed updates run. The DNS
        // exchange is the traffic that is measured.
        waitFor("the speed") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); upload.text.toString() != none }
        vpn.destroy()
    }

    @Test
    fun theOutboundModeCardSwitchesTheRunningEngine() {
        select("home")
        val (vpn, _) = startFromSettings()
        // Direct mode makes the running engine send the next connection DIRECT, even though
        // example.com matches the Proxy rule.
        TestScreens.host(OutboundModeFragment()).requireView().findViewById<TextView>(R.id.direct).performClick()
        TestScreens.idle()
        FileOutputStream(ShadowTunBuilder.tun, true).use { it.write(tcpSyn(resolve("www.example.com"))) }
        waitFor("record") { records() == listOf("www.example.com|DIRECT|DIRECT") }
        vpn.destroy()
    }

    @Test
    fun withTheIconHiddenItsNotificationHasNoStatusBarIcon() {
        val settings = TestScreens.host(NotificationFragment())
        // Set before the start, so the first foreground notification uses a channel of minimal
        // importance.
        settings.findPreference<SwitchPreferenceCompat>(settings.getString(R.string.setting_hide_status_bar_icon_and_notification_key))!!
            .performClick()
        select("home")
        val (vpn, _) = startFromSettings()
        val channel = shadowOf(vpn.get()).lastForegroundNotification.channelId
        assertEquals(NotificationManager.IMPORTANCE_MIN,
            app.getSystemService(NotificationManager::class.java).getNotificationChannel(channel).importance)
        vpn.destroy()
    }

    private fun records(): List<String> =
        AppDatabase.getInstance().openHelper.readableDatabase.query("SELECT host, ruleType, policy FROM records").use { c ->
            generateSequence { if (c.moveToNext()) "${c.getString(0)}|${c.getString(1)}|${c.getString(2)}" else null }.toList()
        }

    companion object {
        /**
         * The source address of every packet the test writes.
         */
        private val TUN_ADDRESS = byteArrayOf(172.toByte(), 19, 0, 1)

        /**
         * Builds a 20-byte header. 0x45 means version 4 with five 32-bit words, the TTL is 64, and
         * the id, flags and fragment fields are zero. The total length covers the header plus the
         * payload.
         */
        fun ipv4(protocol: Int, destination: ByteArray, transport: ByteArray): ByteArray =
            ByteBuffer.allocate(20 + transport.size).put(0x45).put(0).putShort((20 + transport.size).toShort())
                .putInt(0).put(64).put(protocol.toByte()).putShort(0).put(TUN_ADDRESS).put(destination).put(transport).array()

        fun dnsQuery(name: String): ByteArray {
            val question = name.split('.').fold(ByteArray(0)) { q, l -> q + l.length.toByte() + l.toByteArray() } +
                byteArrayOf(0, 0, 1, 0, 1)
            // The header has id 0x1234, flags 0x0100 asking for recursion, one question and no
            // other records.
            val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + question
            // UDP from port 40000 to port 53, with the length covering the 8-byte header plus the
            // DNS message.
            val udp = ByteBuffer.allocate(8 + dns.size).putShort(40000.toShort()).putShort(53)
                .putShort((8 + dns.size).toShort()).putShort(0).put(dns).array()
            // Sent to the first system DNS placeholder address, parsed from dotted form into four
            // bytes.
            return ipv4(17, Profile.SYSTEM_DNS_PLACEHOLDERS[0].split('.').map { it.toInt().toByte() }.toByteArray(), udp)
        }

        /**
         * Source port 40001 to port 443 with sequence 1. 0x50 sets a 20-byte header and 0x02 sets
         * only SYN. The window, checksum and urgent fields stay zero.
         */
        fun tcpSyn(destination: ByteArray): ByteArray = ipv4(6, destination,
            ByteBuffer.allocate(20).putShort(40001.toShort()).putShort(443).putInt(1).putInt(0).put(0x50).put(0x02).array())
    }
}
