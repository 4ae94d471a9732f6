package com.ixtetro.utils;

import app.core.common.util.AppHolder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;

import lib.net.address.IpUtils;

import g.b.b.h0;
import g.b.b.j_2;
import g.b.d.a.u.a_2;
import g.b.d.a.u.d_2;
import g.b.d.a.u.e_2;
import g.b.d.a.u.f_2;
import g.b.d.a.u.g_2;
import g.b.d.a.u.h_2;
import g.b.d.a.u.i_2;
import g.b.d.a.u.k_2;
import g.b.d.a.u.l_2;
import g.b.d.a.u.m;
import g.b.d.a.u.n;
import g.b.d.a.u.p;
import g.b.d.a.u.q;
import g.b.d.a.u.r;
import g.b.d.a.u.s;
import g.b.d.a.u.t;
import g.b.d.a.u.u;
import g.b.d.a.u.v;
import g.b.d.a.u.w;
import g.b.d.a.u.x;
import g.b.f.a0.g0;

import io.netty.handler.codec.UnsupportedMessageTypeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DnsUtils {

    public static native String jni_getprop(String key);

    public static d_2 parseQuery(byte[] query) {
        try {
            j_2 buffer = h0.b(query);
            int id = buffer.readUnsignedShort();
            int flags = buffer.readUnsignedShort();
            // A set top bit means the packet is a response, so it is rejected here and null is
            // returned. Any exception while parsing also yields null rather than a partial
            // message.
            if ((flags >> 15) == 1) {
                AppHolder.e("DnsUtils", "not a query");
                return null;
            }
            // Opcode is the four bits starting at bit 11; bit 8 is recursion desired and bits 4 to
            // 6 are the reserved Z field.
            d_2 message = new d_2(id, k_2.a((byte) ((flags >> 11) & 0x0f)));
            message.o = ((flags >> 8) & 1) == 1;
            message.p = (byte) ((flags >> 4) & 0x7 & 7);

            int qdCount = buffer.readUnsignedShort();
            int anCount = buffer.readUnsignedShort();
            int nsCount = buffer.readUnsignedShort();
            int arCount = buffer.readUnsignedShort();
            // Sections must be read in wire order (questions, answers, authority, additional),
            // because each read continues from where the previous one stopped in the same buffer.
            readQuestions(message, buffer, qdCount);
            readRecords(message, x.ANSWER, buffer, anCount);
            readRecords(message, x.AUTHORITY, buffer, nsCount);
            readRecords(message, x.ADDITIONAL, buffer, arCount);
            return message;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static i_2 parseResponse(byte[] query) {
        try {
            j_2 buffer = h0.b(query);
            int id = buffer.readUnsignedShort();
            int flags = buffer.readUnsignedShort();
            // A clear top bit means the packet is a query, so it is rejected here.
            if ((flags >> 15) == 0) {
                AppHolder.e("DnsUtils", "not a response");
                return null;
            }
            // The response code is the low four bits of the flags word. Bits 10, 9, 8 and 7 are
            // read into the four booleans below, in that order.
            i_2 message = new i_2(id, k_2.a((byte) ((flags >> 11) & 0x0f)), w.a((byte) (flags & 0x0f)));
            message.o = ((flags >> 8) & 1) == 1;
            message.w = ((flags >> 10) & 1) == 1;
            message.x_2 = ((flags >> 9) & 1) == 1;
            message.y = ((flags >> 7) & 1) == 1;
            message.d(flags >> 4 & 0x7);

            int qdCount = buffer.readUnsignedShort();
            int anCount = buffer.readUnsignedShort();
            int nsCount = buffer.readUnsignedShort();
            int arCount = buffer.readUnsignedShort();
            readQuestions(message, buffer, qdCount);
            readRecords(message, x.ANSWER, buffer, anCount);
            readRecords(message, x.AUTHORITY, buffer, nsCount);
            readRecords(message, x.ADDITIONAL, buffer, arCount);
            return message;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeQuery(d_2 query) {
        try {
            // Only questions, authority and additional records are copied; any answers in the
            // query are dropped. writeHeader always sets the top bit, so the header goes out
            // marked as a response.
            i_2 message = new i_2(query.s(), query.n, w.n);
            message.o = query.o;
            message.y = query.o;
            message.d(query.p);
            message.x_2 = false;
            message.w = false;
            for (int i = 0; i < query.a(x.QUESTION); i++) {
                message.a_6(x.QUESTION, query.a(x.QUESTION, i));
            }
            for (int i = 0; i < query.a(x.AUTHORITY); i++) {
                message.a_6(x.AUTHORITY, query.a(x.AUTHORITY, i));
            }
            for (int i = 0; i < query.a(x.ADDITIONAL); i++) {
                message.a_6(x.ADDITIONAL, query.a(x.ADDITIONAL, i));
            }

            j_2 buf = h0.a(1024);
            writeHeader(message, buf);
            writeQuestions(message, buf);
            writeRecords(message, x.ANSWER, buf);
            writeRecords(message, x.AUTHORITY, buf);
            writeRecords(message, x.ADDITIONAL, buf);

            byte[] encoded = new byte[buf.readableBytes()];
            buf.getBytes(buf.readerIndex(), encoded);
            // The message is built here, so it is released here once its bytes have been copied
            // out.
            message.release();

            return encoded;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure an empty array is returned, never null.
            return new byte[]{};
        }
    }

    public static void writeQuestions(v message, j_2 buffer) {
        final int count = message.a(x.QUESTION);
        for (int i = 0; i < count; i++) {
            ((h_2) t.a).a((p) message.a(x.QUESTION, i), buffer);
        }
    }

    public static byte[] buildAnswer(a_2 query, r answer, String hostAddress) {
        try {
            j_2 address = h0.a(4);
            // The 4-byte buffer holds exactly one int, so hostAddress must convert through
            // ipToInt.
            address.writeInt(IpUtils.ipToInt(hostAddress));
            i_2 message;
            // A message that is already a response has its first matching raw answer rewritten in
            // place. Any other message gets a new response built around the query's questions.
            if (query instanceof i_2) {
                message = (i_2) query;
                boolean replaced = false;
                for (int i = 0; i < query.a(x.ANSWER); i++) {
                    r existing = message.a(x.ANSWER, i);
                    if (replaced) {
                        message.b(x.ANSWER, i);
                    } else if (existing.equals(answer) && existing instanceof f_2) {
                        f_2 rawRecord = (f_2) existing;
                        message.a(x.ANSWER, i, new f_2(rawRecord.h, rawRecord.i, rawRecord.a(), rawRecord.k, address));
                        replaced = true;
                    }
                }
            } else {
                message = new i_2(query.s(), query.n, w.k);
                message.o = query.o;
                message.y = query.o;
                message.d(query.p);
                message.x_2 = false;
                message.w = false;
                for (int i = 0; i < query.a(x.QUESTION); i++) {
                    message.a_6(x.QUESTION, query.a(x.QUESTION, i));
                }

                // The new answer keeps the name, type and class of answer, with a fixed TTL of
                // 600.
                f_2 reversed = new f_2(answer.name(), answer.type(), answer.a(), 600L, address);
                message.a_6(x.ANSWER, reversed);

                for (int i = 0; i < query.a(x.AUTHORITY); i++) {
                    message.a_6(x.AUTHORITY, query.a(x.AUTHORITY, i));
                }
                for (int i = 0; i < query.a(x.ADDITIONAL); i++) {
                    message.a_6(x.ADDITIONAL, query.a(x.ADDITIONAL, i));
                }
            }
            j_2 buf = h0.a(1024);
            writeHeader(message, buf);
            writeQuestions(message, buf);
            writeRecords(message, x.ANSWER, buf);
            writeRecords(message, x.AUTHORITY, buf);
            writeRecords(message, x.ADDITIONAL, buf);

            // Only the locally built message is released. A message passed in by the caller is
            // left for the caller to release.
            if (!(query instanceof i_2)) {
                message.release();
            }
            byte[] response = new byte[buf.readableBytes()];
            buf.getBytes(buf.readerIndex(), response);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[]{};
        }
    }

    public static void writeHeader(v message, j_2 buf) {
        buf.writeShort(message.s());

        // 32768 sets the top bit, so every header written here is flagged as a response. The
        // opcode is shifted to bit 11, and the response code fills the low four bits.
        int flags = 32768;
        flags |= (message.F().h & 0xff) << 11;

        if (message.b0()) {
            flags |= 1 << 10;
        }
        if (message.A()) {
            flags |= 1 << 9;
        }
        if (message.T()) {
            flags |= 1 << 8;
        }
        if (message.f()) {
            flags |= 1 << 7;
        }
        flags |= message.f0() << 4;
        flags |= message.q().h;

        buf.writeShort(flags);

        // The counts are taken from the message as it is written; the sections must follow in this
        // same order.
        buf.writeShort(message.a(x.QUESTION));
        buf.writeShort(message.a(x.ANSWER));
        buf.writeShort(message.a(x.AUTHORITY));
        buf.writeShort(message.a(x.ADDITIONAL));
    }

    public static void writeRecords(v message, x section, j_2 buf) {
        int count = message.a(section);
        for (int i = 0; i < count; i++) {
            r entry = message.a(section, i);

            h_2 encoder = (h_2) t.a;

            if (entry instanceof p) {
                encoder.a((p) entry, buf);
            } else if (entry instanceof n) {
                n record = (n) entry;
                encoder.a(record, buf);
                // After the common header, the record's data is written by the same routine that
                // readQuestions uses to read names.
                e.h.a.a.e.l.r.a_2.a(record.c(), buf);
            } else if (entry instanceof l_2) {
                l_2 subnetRecord = (l_2) entry;

                encoder.a(subnetRecord, buf);
                int prefixLength = subnetRecord.b();
                int options = subnetRecord.d();
                // A prefix that is not a multiple of 8 needs one extra, partly masked byte. For
                // example, a /20 IPv4 prefix gives 2 whole bytes plus 1 byte masked with 240, so
                // bytes = 3.
                int lowOrderBitsToPreserve = prefixLength & 7;
                byte[] address = subnetRecord.g();
                int maxPrefixLength = address.length << 3;
                // prefixLength must lie between 0 and the address width in bits (32 for 4 bytes,
                // 128 for 16).
                if (maxPrefixLength < prefixLength || prefixLength < 0) {
                    throw new IllegalArgumentException(prefixLength + ": " + prefixLength + " (expected: 0 >= " + maxPrefixLength + ")");
                }

                short addressFamily = (short) (address.length == 4 ? g.b.c.l1.f_2.IPv4 : g.b.c.l1.f_2.IPv6).h;
                // With a /24 prefix this gives 3, so the shorts written below are 11, 8 and 7.
                int bytes = (prefixLength >>> 3) + (lowOrderBitsToPreserve != 0 ? 1 : 0);

                // length fields, sized from the number of address bytes written
                buf.writeShort(bytes + 8);

                buf.writeShort(8);

                buf.writeShort(bytes + 4);

                // address family, prefix length and options, then the address cut to the prefix
                buf.writeShort(addressFamily);

                buf.writeByte(prefixLength);
                buf.writeByte(options);
                // Only the first `bytes` address bytes go out, and the last one keeps just its top
                // lowOrderBitsToPreserve bits.
                if (lowOrderBitsToPreserve > 0) {
                    bytes--;
                    buf.writeBytes(address, 0, bytes);
                    byte padBytes = address[bytes];
                    switch (lowOrderBitsToPreserve) {
                        case 0:
                            padBytes = 0;
                            break;
                        case 1:
                            padBytes &= 128;
                            break;
                        case 2:
                            padBytes &= 192;
                            break;
                        case 3:
                            padBytes &= 224;
                            break;
                        case 4:
                            padBytes &= 240;
                            break;
                        case 5:
                            padBytes &= 248;
                            break;
                        case 6:
                            padBytes &= 252;
                            break;
                        case 7:
                            padBytes &= 254;
                            break;
                        case 8:
                            break;
                        default:
                            throw new IllegalArgumentException("lowOrderBitsToPreserve: " + lowOrderBitsToPreserve);
                    }

                    buf.writeByte(padBytes);
                } else {
                    buf.writeBytes(address, 0, bytes);
                }
            } else if (entry instanceof m) {
                encoder.a((m) entry, buf);
                // These entries are written with a zero-length data field.
                buf.writeShort(0);
            } else if (entry instanceof q) {
                q record = (q) entry;

                encoder.a(record, buf);

                j_2 content = record.content();
                int byteSize = content.readableBytes();
                // The data length is written before the bytes themselves.
                buf.writeShort(byteSize);
                buf.writeBytes(content, content.readerIndex(), byteSize);
            } else {
                // Any other record class stops encoding, so the whole encode returns an empty
                // array.
                throw new UnsupportedMessageTypeException(g0.a(entry));
            }
        }
    }

    public static void readQuestions(a_2 message, j_2 buffer, int qCount) {
        while (qCount > 0) {
            try {
                String name = e.h.a.a.e.l.r.a_2.a(buffer);
                int typeValue = buffer.readUnsignedShort();
                u type = u.Z.get(typeValue);
                // An unregistered type number is kept as an "UNKNOWN" type rather than dropping
                // the question.
                if (type == null) {
                    type = new u(typeValue, "UNKNOWN");
                }
                message.a(x.QUESTION,
                        new e_2(name, type, buffer.readUnsignedShort())
                );
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            qCount--;
        }
    }

    public static void readRecords(a_2 message, x section, j_2 buffer, int count) {
        while (count > 0) {
            try {
                r record = ((g_2) s.a).a(buffer);
                // A null record ends the section early, even if count has not been reached.
                if (record == null) {
                    break;
                }
                message.a(section, record);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            count--;
        }
    }

    public static boolean isFakeDnsServer(InetAddress dnsServer) {
        return dnsServer.getHostAddress().equals("192.18.0.3")
                || dnsServer.getHostAddress().equals("192.18.0.4")
                || dnsServer instanceof Inet6Address;
    }

    public static ArrayList<InetAddress> getSystemDnsServers() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ArrayList<InetAddress> dnses = new ArrayList<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) AppHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return new ArrayList<>();
        }
        LinkProperties activeLinkProperties;
        // From Android Q onward the public API is used. Older versions reach
        // getActiveLinkProperties through reflection, which may throw the declared exceptions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activeLinkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        } else {
            Method declaredMethod = ConnectivityManager.class.getMethod("getActiveLinkProperties");
            activeLinkProperties = (LinkProperties) declaredMethod.invoke(connectivityManager);
        }

        // With no link properties the list stays empty.
        if (activeLinkProperties != null) {
            List<InetAddress> addresses = activeLinkProperties.getDnsServers();
            dnses.addAll(addresses);
        }
        return dnses;
    }
}
