/*
 * Converts IPv4 addresses between dotted text, InetAddress and ints. Once initialize has run,
 * intToIp looks each octet up in a table of strings; before that it builds them with arithmetic,
 * and the text is the same either way.
 */
package com.ixtetro.core.common;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 addresses as ints in network order: 1.2.3.4 is 0x01020304.
 */
public final class IpUtils {
    private static String[] octets;

    private IpUtils() {
    }

    /**
     * Builds the octet table that {@link #intToIp} uses on the per-packet path.
     */
    public static void initialize() {
        if (octets == null) {
            String[] table = new String[256];
            for (int i = 0; i < 256; i++) {
                table[i] = Integer.toString(i);
            }
            octets = table;
        }
    }

    public static String intToIp(int ip) {
        // The field is read once, so the null check and the four lookups use the same table.
        String[] table = octets;
        if (table == null) {
            return ((ip >>> 24) & 255) + "." + ((ip >>> 16) & 255) + "." + ((ip >>> 8) & 255) + "." + (ip & 255);
        }
        return table[(ip >>> 24) & 255] + "." + table[(ip >>> 16) & 255] + "." + table[(ip >>> 8) & 255] + "." + table[ip & 255];
    }

    public static int addressToInt(InetAddress address) throws IOException {
        if (!(address instanceof Inet4Address)) {
            throw new UnknownHostException("not an IPv4 address: " + address);
        }
        byte[] b = address.getAddress();
        return (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | (b[3] & 255);
    }

    /**
     * Parses a dotted IPv4 address; anything else (a host name too) throws.
     */
    public static int ipToInt(String ip) throws IOException {
        // The -1 limit keeps empty trailing parts, so "1.2.3." gives four parts with an empty last
        // one, which is rejected below. A null address gives zero parts and throws.
        String[] parts = ip == null ? new String[0] : ip.split("\\.", -1);
        if (parts.length != 4) {
            throw new UnknownHostException("not an IPv4 address: " + ip);
        }
        int value = 0;
        for (String part : parts) {
            int octet = 0;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                // A non-digit, or a fourth character, sets 256, and any later digit only makes it
                // larger, so the check below rejects it. For example, "1234" and "256" are
                // rejected, while "007" gives 7.
                octet = c >= '0' && c <= '9' && i < 3 ? octet * 10 + (c - '0') : 256;
            }
            if (part.isEmpty() || octet > 255) {
                throw new UnknownHostException("not an IPv4 address: " + ip);
            }
            value = value << 8 | octet;
        }
        return value;
    }
}
