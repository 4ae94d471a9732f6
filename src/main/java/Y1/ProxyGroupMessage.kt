package Y1

/** A latency test of a group's proxies has ended; [sourceId] names whoever asked for it. */
class ProxyGroupMessage(val sourceId: String, val profileName: String, val proxyGroupName: String)
