package com.ixtetro.core.profile.host;

/** pattern = address: the hosts resolve to this IP address, or to what this other host name resolves to. */
public class HostAddressRule extends HostRule {
    public final String address;

    public HostAddressRule(String pattern, String address) {
        super(pattern);
        this.address = address;
    }
}
