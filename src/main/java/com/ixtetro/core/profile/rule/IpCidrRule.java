/*
 * Matches IPv4 addresses against a network prefix.
 */
package com.ixtetro.core.profile.rule;

/** IP-CIDR,a.b.c.d/n,policy; addresses as ints in network order. */
public class IpCidrRule extends Rule {
    public final int network;
    public final int mask;

    public IpCidrRule(String cidr, int address, int prefixLength, String policy) {
        super("IP-CIDR," + cidr, policy);
        // Prefix 0 needs its own case because an int shift by 32 shifts by 0; /24 gives
        // 0xFFFFFF00.
        this.mask = prefixLength == 0 ? 0 : -1 << (32 - prefixLength);
        this.network = address & mask;
    }

    public boolean matches(int ip) {
        return (ip & mask) == network;
    }
}
