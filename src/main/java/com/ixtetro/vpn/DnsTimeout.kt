package com.ixtetro.vpn

/** Time in milliseconds a DNS query may take before it counts as failed. */
fun getDNSTimeout(): Long = 5000L
