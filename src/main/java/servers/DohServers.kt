/*
 * Holds DNS-over-HTTPS endpoint URLs in two arrays, a regional set and a global set, to offer as
 * choices.
 */
package servers

/** Suggested DNS-over-HTTPS servers. */
object DohServers {
    @JvmField
    val regionalServers = arrayOf(
        "https://dns.alidns.com/dns-query",
        "https://doh.pub/dns-query",
    )

    @JvmField
    val globalServers = arrayOf(
        "https://cloudflare-dns.com/dns-query",
        "https://dns.google/dns-query",
        "https://dns.quad9.net/dns-query",
    )
}
