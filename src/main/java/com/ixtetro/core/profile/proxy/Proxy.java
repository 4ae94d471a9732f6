package com.ixtetro.core.profile.proxy;

/**
 * A proxy of a profile's [Proxy] section (or a built-in policy), by its name.
 */
public abstract class Proxy {
    public final String name;
    public final String server;
    public final int port;

    protected Proxy(String name, String server, int port) {
        this.name = name;
        this.server = server;
        this.port = port;
    }
}
