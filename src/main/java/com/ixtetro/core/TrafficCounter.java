package com.ixtetro.core;

/**
 * Bytes sent (tx) and received (rx) since the VPN started: through the tunnel (global) and through
 * proxies. The engine adds to them; the service zeroes them when it stops.
 */
public final class TrafficCounter {
    public static volatile long globalTx;
    public static volatile long globalRx;
    public static volatile long proxyTx;
    public static volatile long proxyRx;

    private TrafficCounter() {
    }
}
