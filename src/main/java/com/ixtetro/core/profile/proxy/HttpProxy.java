/*
 * An HTTP proxy's server, port and optional username and password, plus whether it is reached over
 * TLS, which makes it https.
 */
package com.ixtetro.core.profile.proxy;

/** "http" or, with TLS, "https". */
public class HttpProxy extends Proxy {
    public final String username;
    public final String password;
    public final boolean tls;

    public HttpProxy(String name, String server, int port, String username, String password, boolean tls) {
        super(name, server, port);
        this.username = username;
        this.password = password;
        this.tls = tls;
    }
}
