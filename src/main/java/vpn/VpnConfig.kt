package vpn

import java.io.Serializable
import java.net.InetSocketAddress

/**
 * What the VPN service runs with, sent to it as the "vpn_config" extra: the outbound mode, each
 * proxy group's choice ([proxyMap], group to member), the app list (white list: only these apps,
 * else these apps bypass), the listen addresses of the mixed and SOCKS ports ([proxyFixedMap]),
 * the managed-domain rules ([ruleMap], domain to policy, in order), the tunnel settings and the
 * DNS settings: remote DNS, the poisoning fix, the encrypted DNS servers and the hosts entries
 * ([hosts], name to addresses).
 */
data class VpnConfig(
    val mode: String,
    val proxyMap: Map<String, String>,
    val bypassWhiteListMode: Boolean,
    val bypassList: Set<String>,
    val bypassLocalAddress: Boolean,
    val authEnabled: Boolean,
    val disconnectWhenSwitchNetwork: Boolean,
    val allowForwardPrivateAddress: Boolean,
    val allowLan: Boolean,
    val allowApps: Boolean,
    val proxyFixedMap: List<InetSocketAddress>?,
    val bindAddress: String?,
    val udpRelayEnabled: Boolean,
    val ipv6Enabled: Boolean,
    val dualDnsEnabled: Boolean,
    val disableSFlow: Boolean,
    val mtu: Int,
    val ruleMap: Map<String, String>,
    /** Configuration text for the engine; the deep link gives it only while the feature is unlocked. */
    val extraConfig: String = "",
    val forceRemoteDns: Boolean = true,
    val autoFixDnsPoisoning: Boolean = true,
    val customDnsServers: List<String> = emptyList(),
    val hosts: Map<String, List<String>> = emptyMap()
) : Serializable {

    /**
     * The deep link's form. Its per-app bypass mode is the opposite of the white-list mode, its
     * DNS listen addresses take the place of the port listen addresses; the settings it has no
     * field for keep their defaults, and its other extras (TLS, sniffing, MITM, logging) have no
     * place in this config and are left out.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(
        mode: String, proxyMap: Map<String, String>, perAppBypass: Boolean, perAppPackages: Set<String>,
        allowLan: Boolean, autoFixDnsPoisoning: Boolean, ipv6Enabled: Boolean, bypassTlsVerify: Boolean,
        forceUdpRelay: Boolean, forceRemoteDns: Boolean, dnsServers: List<InetSocketAddress>?,
        customDnsServers: List<String>, ipRange: String?, allowBypass: Boolean, sniffing: Boolean, mitm: Boolean,
        tcpKeepAlive: Boolean, mtu: Int, hosts: Map<String, List<String>>, debugLogging: Boolean, extraConfig: String
    ) : this(
        mode, proxyMap, !perAppBypass, perAppPackages, false, true, false, false, allowLan, true, dnsServers,
        null, true, ipv6Enabled, false, false, mtu, emptyMap(), extraConfig, forceRemoteDns, autoFixDnsPoisoning,
        customDnsServers, hosts
    )
}
