package com.ixtetro.core.profile.host;

/** pattern = server:&lt;DNS server&gt; (an IP address or "system"): the hosts are looked up there. */
public class HostServerRule extends HostRule {
    public final String server;

    public HostServerRule(String pattern, String server) {
        super(pattern);
        this.server = server;
    }
}
