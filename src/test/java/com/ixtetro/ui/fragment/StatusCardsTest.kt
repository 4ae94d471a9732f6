/*
 * Tests the status cards, each hosted alone in a bare FragmentActivity: public IP, DNS server,
 * speed graph, active connections and outbound mode. The two network cards read their lookup URLs
 * from AppPrefs, which setUp points at a server started by HttpStandIn; their answers arrive on
 * other threads, so waitFor pumps the main looper until the expected text shows. The other cards
 * follow shared holders such as TunnelState, TrafficMonitor and ConnectionCounter, which the tests
 * set directly before idling the looper.
 */
package com.ixtetro.ui.fragment

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.text.format.Formatter
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.app.core.ConnectionCounter
import com.ixtetro.R
import com.ixtetro.core.TrafficMonitor
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.core.event.ProxyStateListener
import internal.main.vpn.SpeedSample
import internal.main.vpn.TunnelState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.http.HttpStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StatusCardsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var standIn: HttpStandIn

    @Before
    fun setUp() {
        // A new server per test, stopped in tearDown; its URL goes into both lookup prefs before
        // any card is created.
        standIn = HttpStandIn.start()
        AppPrefs.getPreferences().edit()
            .putString("ip_info_url", standIn.baseUrl())
            .putString("dns_info_url", standIn.baseUrl())
            .commit()
        // TunnelState outlives a single test, so each test starts with it set to false.
        TunnelState.state.value = false
    }

    @After
    fun tearDown() = standIn.stop()

    /**
     * commitNow attaches the fragment and builds its view at once, so requireView works right
     * after this returns.
     */
    private fun <F : Fragment> host(fragment: F): F {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /**
     * Connectivity is signalled with a sticky CONNECTIVITY_ACTION broadcast; EXTRA_NO_CONNECTIVITY
     * is the inverse of connected.
     */
    private fun connectivity(connected: Boolean) = app.sendStickyBroadcast(
        Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected)
    )

    private fun text(fragment: Fragment, id: Int) = fragment.requireView().findViewById<TextView>(id).text.toString()

    /** Runs the main looper until [done] holds (the requests answer on Volley's threads). */
    private fun waitFor(done: () -> Boolean) {
        // Ten-second budget: each round checks the condition, fails on timeout, runs pending
        // main-looper work, then sleeps 10 ms so the worker threads can answer.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun publicIpIsFetchedShownMaskedAndRevealedByTheTitle() {
        connectivity(true)
        val card = host(PublicIPFragment())
        waitFor { text(card, R.id.isp).isNotEmpty() }
        assertEquals("This device\nLoopback", text(card, R.id.isp))
        // The address stays masked while public_ip_visible is unset, as its read defaults to
        // false.
        assertEquals("*.*.*.*", text(card, R.id.ip))

        // Tapping the title reveals the address and stores public_ip_visible as true.
        card.requireView().findViewById<TextView>(R.id.title).performClick()
        assertEquals("127.0.0.1", text(card, R.id.ip))
        assertTrue(AppPrefs.getPreferences().getBoolean("public_ip_visible", false))

        connectivity(false)
        // The card sees the broadcast only once the looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.no_network), text(card, R.id.ip))
    }

    @Test
    fun dnsServerIsFoundByTheTwoChainedRequests() {
        connectivity(true)
        val card = host(DnsFragment())
        // Waiting for the text to leave the fetching state waits for the whole lookup to finish.
        waitFor { text(card, R.id.ip) != app.getString(R.string.fetching) }
        assertEquals("127.0.0.1 (This device - Loopback)", text(card, R.id.ip))
    }

    @Test
    fun failedFetchesShowFetchFailed() {
        // Both lookup URLs point at a path under the server that must make the fetches fail; the
        // IP card is made visible before it is built.
        AppPrefs.getPreferences().edit()
            .putBoolean("public_ip_visible", true)
            .putString("ip_info_url", standIn.baseUrl() + "missing/")
            .putString("dns_info_url", standIn.baseUrl() + "missing/")
            .commit()
        connectivity(true)
        val failed = app.getString(R.string.fetch_failed)
        val ipCard = host(PublicIPFragment())
        val dnsCard = host(DnsFragment())
        waitFor { text(ipCard, R.id.ip) == failed && text(dnsCard, R.id.ip) == failed }
    }

    @Test
    fun speedGraphUpdatesEachSecondWhileTheTunnelRuns() {
        val card = host(SpeedSparkFragment())
        val looper = shadowOf(Looper.getMainLooper())
        val adapter = card.binding.spark.adapter
        fun speed(bytes: Long) = app.getString(R.string.single_speed_template, Formatter.formatShortFileSize(app, bytes))

        // The sample is set before the tunnel turns on; one idle shows it in both value labels.
        TrafficMonitor.speed.value = SpeedSample(2048, 1024)
        TunnelState.state.value = true
        looper.idle()
        assertEquals(speed(2048), text(card, R.id.download_value))
        assertEquals(speed(1024), text(card, R.id.upload_value))
        TrafficMonitor.speed.value = SpeedSample(4096, 0)
        looper.idleFor(Duration.ofSeconds(1))
        // The graph keeps a 30-point window; the two newest points sit at indexes 28 and 29.
        assertEquals(30, adapter.count)
        assertEquals(listOf(3072f, 4096f), listOf(adapter.getY(28), adapter.getY(29)))

        // Once the tunnel stops, later samples are not shown: the labels keep the last speed and
        // every point of the graph reads zero.
        TunnelState.state.value = false
        TrafficMonitor.speed.value = SpeedSample(1, 1)
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(speed(4096), text(card, R.id.download_value))
        assertEquals(30, adapter.count)
        assertTrue((0 until 30).all { adapter.getY(it) == 0f })
    }

    @Test
    fun activeConnectionsFollowTheCounter() {
        val card = host(ActiveConnectionsFragment())
        ConnectionCounter.activeConnections.value = 7
        // The count is checked with no looper idle in between.
        assertEquals("7", text(card, R.id.count))
    }

    @Test
    fun outboundModeIsShownStoredAndSentToTheVpn() {
        // The stored mode decides the checked button when the card is built.
        AppPrefs.getPreferences().edit().putString("outbound_mode", "direct").commit()
        val sent = ArrayList<String>()
        val vpn = object : ProxyStateListener() {
            override fun onOutboundModeChanged(context: Context, outboundMode: String) {
                sent.add(outboundMode)
            }
        }
        // Collects every mode the card broadcasts; building the card with the stored mode sends
        // nothing.
        app.registerReceiver(vpn, ProxyStateListener.INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED)
        val card = host(OutboundModeFragment())
        val group = card.requireView().findViewById<com.google.android.material.button.MaterialButtonToggleGroup>(R.id.group)
        assertEquals(R.id.direct, group.checkedButtonId)
        assertTrue(sent.isEmpty())

        // Clicking the global button stores the new mode and broadcasts it once; the looper run
        // delivers the broadcast.
        card.requireView().findViewById<TextView>(R.id.global).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("global", AppPrefs.getPreferences().getString("outbound_mode", null))
        assertEquals(listOf("global"), sent)
    }
}
