package com.ixtetro.core.profile.proxy;

/**
 * "ss": reached through the local ss-local process on {@link #localPort}. With obfs set, ss-local
 * runs the obfs-local plugin with {@link #pluginOptions}.
 */
public class ShadowsocksProxy extends Proxy {
    public final String method;
    public final String password;
    /** "obfs-local" when obfs is set, else null. */
    public final String plugin;
    /** e.g. "obfs=http;obfs-host=example.com". */
    public final String pluginOptions;
    public final boolean udpRelay;
    public int localPort;

    public ShadowsocksProxy(String name, String server, int port, String method, String password, String obfs,
            String obfsHost, boolean udpRelay) {
        super(name, server, port);
        this.method = method;
        this.password = password;
        this.plugin = obfs == null ? null : "obfs-local";
        this.pluginOptions = obfs == null ? null : "obfs=" + obfs + (obfsHost == null ? "" : ";obfs-host=" + obfsHost);
        this.udpRelay = udpRelay;
    }
}
