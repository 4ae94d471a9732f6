/*
 * The built-in DIRECT policy as a proxy with no server and port zero.
 */
package com.ixtetro.core.profile.proxy;

public class DirectProxy extends Proxy {
    public static final DirectProxy INSTANCE = new DirectProxy("DIRECT");

    public DirectProxy(String name) {
        super(name, null, 0);
    }
}
