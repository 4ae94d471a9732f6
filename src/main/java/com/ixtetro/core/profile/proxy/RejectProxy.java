/*
 * The built-in REJECT policy as a proxy with no server and port zero.
 */
package com.ixtetro.core.profile.proxy;

public class RejectProxy extends Proxy {
    public static final RejectProxy INSTANCE = new RejectProxy("REJECT");

    public RejectProxy(String name) {
        super(name, null, 0);
    }
}
