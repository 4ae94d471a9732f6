/*
 * Stands in for the packet engine behind W1.BaseVpnService (a native engine no registry serves).
 * It takes the tunnel and the config, reads the tunnel's IP packets and keeps what the service
 * reads: it answers DNS queries for the hosts entries with their addresses and others with fake
 * addresses (remembering their host names), routes each new TCP or UDP flow by the outbound mode
 * (which the service may change while it runs), the managed-domain rules and the profile's rules, reports it
 * with its rule, group and proxy, counts open TCP flows and the traffic, tests the url-test groups'
 * proxies by connecting to them (choosing the fastest, or reporting the group failed) and follows
 * group choices. It forwards no traffic.
 */
package stubs.engine

import android.os.ParcelFileDescriptor
import com.ixtetro.core.TrafficCounter
import com.ixtetro.core.profile.Profile
import com.ixtetro.core.profile.proxy.DirectProxy
import com.ixtetro.core.profile.proxy.RejectProxy
import com.ixtetro.core.profile.rule.AppRule
import com.ixtetro.core.profile.rule.DomainRule
import com.ixtetro.core.profile.rule.FinalRule
import com.ixtetro.core.profile.rule.IpCidrRule
import vpn.VpnConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

class TunnelEngine(
    private val tun: ParcelFileDescriptor,
    private val config: VpnConfig,
    private val profileName: String?,
    private val profileFile: File,
    private val callback: Callback
) {
    interface Callback {
        fun protectSocket(socket: Socket): Boolean
        fun packageOf(protocol: Int, source: InetSocketAddress, destination: InetSocketAddress): String
        fun onConnection(packageName: String, host: String?, rule: String, group: String?, proxy: String?)
        fun onConnectionCount(count: Int)
        fun onMessage(message: String)
        fun onProxyGroupFailed(group: String)
        fun onProxySelected(group: String, proxy: String)
    }

    @Volatile
    private var running = false
    @Volatile
    var mode = config.mode
    private var thread: Thread? = null
    private var profile: Profile? = null
    /** Group to chosen member. */
    private val choices = HashMap(config.proxyMap)
    private val fakeHosts = HashMap<Int, String>()
    private val hostAddresses = HashMap<String, Int>()
    private var nextFakeAddress = FAKE_BASE
    private val tcpFlows = HashSet<String>()
    private val udpFlows = HashSet<String>()

    fun start() {
        running = true
        thread = Thread(::run, "tunnel-engine").also { it.isDaemon = true; it.start() }
    }

    /** Stops reading; the caller closes the tunnel first, so that a blocked read returns. */
    fun stop() {
        running = false
        thread?.interrupt()
        thread?.join(2000)
        thread = null
    }

    fun select(group: String, proxy: String) {
        synchronized(choices) { choices[group] = proxy }
    }

    private fun run() {
        profile = try {
            Profile(profileName, profileFile.readText())
        } catch (e: Exception) {
            callback.onMessage("engine: cannot read the profile: ${e.message}")
            null
        }
        testGroups()
        val input = FileInputStream(tun.fileDescriptor)
        val output = FileOutputStream(tun.fileDescriptor)
        val buffer = ByteArray(65536)
        var length = 0
        while (running) {
            // A non-blocking tunnel throws while it has nothing to read; once closed, running is false.
            val n = try {
                input.read(buffer, length, buffer.size - length)
            } catch (e: IOException) {
                if (!running) break
                0
            }
            if (n <= 0) {
                try {
                    Thread.sleep(20)
                } catch (e: InterruptedException) {
                    break
                }
                continue
            }
            length += n
            // A tunnel read gives one packet; a stream may give several or part of one.
            var offset = 0
            while (length - offset >= 20) {
                val size = packetSize(buffer, offset)
                if (size < 20) {
                    offset = length
                    break
                }
                if (size > length - offset) break
                TrafficCounter.globalTx += size
                handle(buffer, offset, size, output)
                offset += size
            }
            System.arraycopy(buffer, offset, buffer, 0, length - offset)
            length -= offset
        }
    }

    private fun packetSize(b: ByteArray, o: Int): Int = when (b[o].toInt() ushr 4) {
        4 -> u16(b, o + 2)
        6 -> 40 + u16(b, o + 4)
        else -> -1
    }

    private fun handle(b: ByteArray, o: Int, size: Int, output: FileOutputStream) {
        if (b[o].toInt() ushr 4 != 4) return
        val ihl = (b[o].toInt() and 0xf) * 4
        val protocol = b[o + 9].toInt()
        val source = u32(b, o + 12)
        val destination = u32(b, o + 16)
        val t = o + ihl
        if (size < ihl + 8) return
        val sourcePort = u16(b, t)
        val destinationPort = u16(b, t + 2)
        val key = "${ip(source)}:$sourcePort-${ip(destination)}:$destinationPort"
        when (protocol) {
            UDP -> if (destinationPort == 53) {
                answerDns(b, o, ihl, size, output)
            } else if (udpFlows.add(key)) {
                connection(UDP, source, sourcePort, destination, destinationPort)
            }
            TCP -> {
                val flags = b[t + 13].toInt()
                if (flags and SYN != 0 && flags and ACK == 0) {
                    if (tcpFlows.add(key)) connection(TCP, source, sourcePort, destination, destinationPort)
                } else if (flags and (FIN or RST) != 0) {
                    tcpFlows.remove(key)
                } else {
                    return
                }
                callback.onConnectionCount(tcpFlows.size)
            }
        }
    }

    private fun connection(protocol: Int, source: Int, sourcePort: Int, destination: Int, destinationPort: Int) {
        val host = synchronized(fakeHosts) { fakeHosts[destination] }
        val packageName = callback.packageOf(
            protocol, InetSocketAddress(address(source), sourcePort), InetSocketAddress(address(destination), destinationPort)
        )
        val (rule, policy) = route(host, destination, packageName)
        val proxy = resolve(policy)
        val group = if (synchronized(choices) { choices.containsKey(policy) }) policy else null
        callback.onConnection(packageName, host ?: ip(destination), rule, group, proxy)
    }

    /** The rule that matches first and its policy. */
    private fun route(host: String?, destination: Int, packageName: String): Pair<String, String> {
        when (mode) {
            "direct" -> return "DIRECT" to "DIRECT"
            "global" -> return "GLOBAL" to (profile?.globalGroup?.name ?: "DIRECT")
        }
        if (host != null) {
            for ((domain, policy) in config.ruleMap) {
                if (host == domain || host.endsWith(".$domain")) return "DOMAIN-SUFFIX,$domain" to policy
            }
        }
        for (rule in profile?.rules ?: emptyList()) {
            val matches = when (rule) {
                is DomainRule -> rule.matches(host)
                is IpCidrRule -> host == null && rule.matches(destination)
                is AppRule -> rule.packageName == packageName
                is FinalRule -> true
                else -> false
            }
            if (matches) return rule.description to rule.policy
        }
        return "FINAL" to "DIRECT"
    }

    private fun resolve(policy: String): String {
        var current = policy
        synchronized(choices) {
            repeat(16) { current = choices[current] ?: return current }
        }
        return current
    }

    /** Connects to each proxy of each url-test group: the fastest is chosen, none reachable fails the group. */
    private fun testGroups() {
        val profile = profile ?: return
        for (group in profile.proxyGroups) {
            if (!group.isAutoTest) continue
            var best: String? = null
            var bestTime = Long.MAX_VALUE
            for (member in group.proxyNames) {
                val proxy = profile.getProxy(member)
                if (proxy == null || proxy is DirectProxy || proxy is RejectProxy || proxy.server == null) continue
                val start = System.nanoTime()
                try {
                    Socket().use { socket ->
                        callback.protectSocket(socket)
                        socket.connect(InetSocketAddress(proxy.server, proxy.port), 2000)
                    }
                } catch (e: IOException) {
                    continue
                }
                val time = System.nanoTime() - start
                if (time < bestTime) {
                    best = member
                    bestTime = time
                }
            }
            if (best == null) {
                callback.onProxyGroupFailed(group.name)
            } else {
                select(group.name, best)
                callback.onProxySelected(group.name, best)
            }
        }
    }

    /**
     * Answers an A query with the IPv4 addresses of the name's hosts entry, or else a fake address kept
     * for its name; other queries get no answer records.
     */
    private fun answerDns(b: ByteArray, o: Int, ihl: Int, size: Int, output: FileOutputStream) {
        val dns = o + ihl + 8
        val end = o + size
        if (end - dns < 12) return
        val labels = ArrayList<String>()
        var p = dns + 12
        while (p < end && b[p].toInt() != 0) {
            val len = b[p].toInt() and 0xff
            if (len > 63 || p + 1 + len > end) return
            labels.add(String(b, p + 1, len, Charsets.US_ASCII))
            p += 1 + len
        }
        if (p + 5 > end) return
        val questionEnd = p + 5
        val type = u16(b, p + 1)
        val name = labels.joinToString(".").lowercase()
        val addresses = when {
            type != 1 -> emptyList()
            name in config.hosts -> config.hosts.getValue(name).filter { ':' !in it }.map { InetAddress.getByName(it).address }
            else -> listOf(be32(synchronized(fakeHosts) {
                hostAddresses.getOrPut(name) { nextFakeAddress++.also { fakeHosts[it] = name } }
            }))
        }
        val answer = addresses.fold(ByteArray(0)) { records, address ->
            records + byteArrayOf(0xc0.toByte(), 0x0c, 0, 1, 0, 1, 0, 0, 0, 1, 0, 4) + address
        }
        val question = b.copyOfRange(dns + 12, questionEnd)
        // The flags are fixed at 0x8180 (response, RD and RA set, NOERROR). A server following RFC
        // 1035 would instead copy the query's own RD bit and opcode into the reply.
        val header = byteArrayOf(b[dns], b[dns + 1], 0x81.toByte(), 0x80.toByte(), 0, 1, 0, addresses.size.toByte(), 0, 0, 0, 0)
        val payload = header + question + answer
        val packet = ByteArray(28 + payload.size)
        packet[0] = 0x45
        put16(packet, 2, packet.size)
        packet[8] = 64
        packet[9] = UDP.toByte()
        System.arraycopy(b, o + 16, packet, 12, 4)
        System.arraycopy(b, o + 12, packet, 16, 4)
        put16(packet, 10, checksum(packet, 0, 20))
        System.arraycopy(b, o + ihl + 2, packet, 20, 2)
        System.arraycopy(b, o + ihl, packet, 22, 2)
        put16(packet, 24, 8 + payload.size)
        System.arraycopy(payload, 0, packet, 28, payload.size)
        try {
            output.write(packet)
            TrafficCounter.globalRx += packet.size
        } catch (e: IOException) {
            callback.onMessage("engine: tunnel write failed: $e")
        }
    }

    companion object {
        private const val TCP = 6
        private const val UDP = 17
        private const val FIN = 0x01
        private const val SYN = 0x02
        private const val RST = 0x04
        private const val ACK = 0x10
        /** 198.18.0.1, the first fake address. */
        private const val FAKE_BASE = (198 shl 24) or (18 shl 16) or 1

        private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)
        private fun u32(b: ByteArray, i: Int) = (u16(b, i) shl 16) or u16(b, i + 2)
        private fun be32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
        private fun put16(b: ByteArray, i: Int, v: Int) {
            b[i] = (v ushr 8).toByte()
            b[i + 1] = v.toByte()
        }
        private fun address(v: Int): InetAddress = InetAddress.getByAddress(be32(v))
        private fun ip(v: Int) = "${v ushr 24}.${(v ushr 16) and 0xff}.${(v ushr 8) and 0xff}.${v and 0xff}"
        private fun checksum(b: ByteArray, o: Int, n: Int): Int {
            var sum = 0
            for (i in o until o + n step 2) sum += u16(b, i)
            while (sum ushr 16 != 0) sum = (sum and 0xffff) + (sum ushr 16)
            return sum.inv() and 0xffff
        }
    }
}
