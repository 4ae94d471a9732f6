package latency

import Y1.Key
import Y1.ProxyGroupMessage
import android.os.Handler
import android.os.Looper
import com.ixtetro.TestResult
import com.ixtetro.core.event.ProxyStateListener
import com.ixtetro.core.profile.Profile
import com.ixtetro.core.profile.group.ProxyGroup
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

/**
 * Measures a proxy's latency: the time to open a TCP connection to its server (a proxy without
 * one, or one that cannot be reached, fails). Results are kept by proxy name
 * ([TestResult.resultsByHost]), broadcast ([ProxyStateListener.notifyLatencyTested]) and given to
 * the [listeners] on the main thread. Tests run one after another.
 */
class LatencyTester(private val profile: Profile, private val group: ProxyGroup, private val proxyName: String) {

    /** Tests the proxy; with a [sourceId], the listeners then hear that the group's test ended. */
    fun test(sourceId: String?) {
        executor.execute {
            val result = measure()
            TestResult.resultsByHost[proxyName] = result
            Handler(Looper.getMainLooper()).post {
                val key = Key(profile.name, group.name, proxyName)
                listeners.forEach { it.onDelayChanged(key, result) }
                if (sourceId != null) {
                    val message = ProxyGroupMessage(sourceId, profile.name, group.name)
                    listeners.forEach { it.onMessageReceived(message) }
                }
                ProxyStateListener.notifyLatencyTested(profile.name, proxyName, result)
            }
        }
    }

    private fun measure(): TestResult {
        val proxy = profile.getProxy(proxyName)
        if (proxy?.server == null) {
            return TestResult.createFailed()
        }
        return try {
            Socket().use { socket ->
                val start = System.nanoTime()
                socket.connect(InetSocketAddress(proxy.server, proxy.port), TIMEOUT_MS)
                TestResult().apply { latencyMs = ((System.nanoTime() - start) / 1_000_000).toInt() }
            }
        } catch (e: Exception) {
            TestResult.createFailed()
        }
    }

    /** Hears each proxy's new latency and the end of a group's test. */
    interface Listener {
        fun onDelayChanged(key: Key, delay: TestResult)

        fun onMessageReceived(proxyGroupMessage: ProxyGroupMessage)
    }

    companion object {
        private const val TIMEOUT_MS = 5000
        private val executor = Executors.newSingleThreadExecutor()

        @JvmField
        val listeners: MutableSet<Listener> = CopyOnWriteArraySet()

        /** Tests every proxy of the group; [sourceId] hears when the last one is done. */
        @JvmStatic
        fun testGroup(profile: Profile, group: ProxyGroup, sourceId: String) {
            group.proxyNames.forEachIndexed { index, name ->
                LatencyTester(profile, group, name).test(if (index == group.proxyNames.lastIndex) sourceId else null)
            }
        }

        /** The proxy's last measured latency, null if it was never tested. */
        @JvmStatic
        fun delayOf(proxyName: String): TestResult? = TestResult.lookup(proxyName)
    }
}
