/*
 * Builds raw DNS messages for tests. The header writes the id, the flags and four counts, the
 * question writes labels, a terminator, type and class, and the answers follow.
 */
package com.ixtetro;

import java.io.ByteArrayOutputStream;

/** DNS wire messages for tests: a query, and a response with IPv4 answers. */
final class DnsPackets {
    static final int A = 1;
    static final int AAAA = 28;

    static byte[] query(String name, int type, boolean edns) {
        ByteArrayOutputStream out = header(0x1234, 0x0100, 0, edns ? 1 : 0);
        question(out, name, type);
        if (edns) {
            write(out, 0, 0, 41, 16, 0, 0, 0, 0, 0, 0); // root, OPT, udp size 4096, ttl 0, no data
        }
        return out.toByteArray();
    }

    static byte[] response(String name, int... ipv4s) {
        ByteArrayOutputStream out = header(0x4321, 0x8180, ipv4s.length, 0);
        question(out, name, A);
        for (int ip : ipv4s) {
            // Name pointer 0xc0 12 points back to offset 12, where the question's name starts
            // after the 12-byte header. Then come type A, class 1, a TTL of 60 s and 4 address
            // bytes, highest first.
            write(out, 0xc0, 12, 0, A, 0, 1, 0, 0, 0, 60, 0, 4, ip >>> 24, ip >>> 16 & 255, ip >>> 8 & 255, ip & 255);
        }
        return out.toByteArray();
    }

    private static ByteArrayOutputStream header(int id, int flags, int answers, int additional) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Twelve bytes in all, with one question; each count is written as a single low byte, so
        // counts above 255 do not fit.
        write(out, id >> 8, id & 255, flags >> 8, flags & 255, 0, 1, 0, answers, 0, 0, 0, additional);
        return out;
    }

    private static void question(ByteArrayOutputStream out, String name, int type) {
        // "a.example" becomes 1 'a' 7 'example' and then the 0 terminator below. A trailing dot
        // adds nothing, since split drops trailing empty strings.
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.write(label.getBytes(), 0, label.length());
        }
        // The type is written as one byte after a zero, which fits A (1) and AAAA (28), followed
        // by class 1.
        write(out, 0, 0, type, 0, 1);
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }
}
