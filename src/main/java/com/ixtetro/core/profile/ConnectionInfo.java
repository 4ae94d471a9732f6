package com.ixtetro.core.profile;

import java.net.InetSocketAddress;

/**
 * A TCP connection the engine redirected: the app's address, the destination it asked for and the
 * app's package name.
 */
public class ConnectionInfo {
    public final InetSocketAddress source;
    public final InetSocketAddress destination;
    public final String packageName;

    public ConnectionInfo(InetSocketAddress source, InetSocketAddress destination, String packageName) {
        this.source = source;
        this.destination = destination;
        this.packageName = packageName;
    }
}
