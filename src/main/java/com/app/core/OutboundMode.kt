package com.app.core

/** How the VPN routes traffic; [key] is the stored value ("outbound_mode") the VPN services read. */
enum class OutboundMode(val key: String) {
    Global("global"),
    Direct("direct"),
    Rule("rule_based");

    companion object {
        fun of(key: String?): OutboundMode = values().firstOrNull { it.key == key } ?: Rule
    }
}
