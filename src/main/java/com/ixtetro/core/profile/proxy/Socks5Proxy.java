/*
 * A SOCKS5 proxy's server, port and optional username and password, plus whether it is reached
 * over TLS, which makes it socks5-tls.
 */
package com.ixtetro.core.profile.proxy;

/** "socks5" or, with TLS, "socks5-tls". */
public class Socks5Proxy extends Proxy {
    public final String username;
    public final String password;
    public final boolean tls;

    public Socks5Proxy(String name, String server, int port, String username, String password, boolean tls) {
        super(name, server, port);
        this.username = username;
        this.password = password;
        this.tls = tls;
    }
}
