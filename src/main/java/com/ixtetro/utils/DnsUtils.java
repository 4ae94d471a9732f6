/*
 * Converts DNS messages between wire bytes and netty message objects, and builds reply packets
 * from parsed queries. Incoming bytes go through parseQuery or parseResponse, which read the
 * 12-byte header and then pass the question and record sections to readQuestions and readRecords.
 * Outgoing replies are put together by encodeQuery or buildAnswer and written by writeHeader,
 * writeQuestions and writeRecords in section order, all through the shared RecordEncoder.INSTANCE.
 * Messages created here are released after encoding, and records copied from the caller's message
 * are retained first. The class also lists the active network's DNS servers and tests an address
 * against fixed server values.
 */
package com.ixtetro.utils;

import com.ixtetro.core.common.IpUtils;
import com.ixtetro.log.AppHolder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.socket.InternetProtocolFamily;
import io.netty.handler.codec.dns.AbstractDnsMessage;
import io.netty.handler.codec.dns.DefaultDnsQuery;
import io.netty.handler.codec.dns.DefaultDnsQuestion;
import io.netty.handler.codec.dns.DefaultDnsRawRecord;
import io.netty.handler.codec.dns.DefaultDnsRecordDecoder;
import io.netty.handler.codec.dns.DefaultDnsRecordEncoder;
import io.netty.handler.codec.dns.DefaultDnsResponse;
import io.netty.handler.codec.dns.DnsOpCode;
import io.netty.handler.codec.dns.DnsOptEcsRecord;
import io.netty.handler.codec.dns.DnsOptPseudoRecord;
import io.netty.handler.codec.dns.DnsPtrRecord;
import io.netty.handler.codec.dns.DnsQuestion;
import io.netty.handler.codec.dns.DnsRawRecord;
import io.netty.handler.codec.dns.DnsRecord;
import io.netty.handler.codec.dns.DnsRecordDecoder;
import io.netty.handler.codec.dns.DnsRecordType;
import io.netty.handler.codec.dns.DnsResponse;
import io.netty.handler.codec.dns.DnsResponseCode;
import io.netty.handler.codec.dns.DnsSection;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.StringUtil;

import io.netty.handler.codec.UnsupportedMessageTypeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DnsUtils {

    /**
     * Declared native, so its library must be loaded before a call or the call fails with
     * UnsatisfiedLinkError; it takes a key string and returns a string.
     */
    public static native String jni_getprop(String key);

    /**
     * Returns null when the QR bit marks a response or when any exception escapes, including an
     * IndexOutOfBoundsException from input shorter than the header.
     */
    public static DefaultDnsQuery parseQuery(byte[] query) {
        try {
            // Wraps the array without copying it; reads move only this buffer's reader index.
            ByteBuf buffer = Unpooled.wrappedBuffer(query);
            int id = buffer.readUnsignedShort();
            int flags = buffer.readUnsignedShort();
            // Bit 15 is QR. For example, flags 0x0100 (RD only) gives 0 and passes, while 0x8180
            // gives 1 and is rejected.
            if ((flags >> 15) == 1) {
                AppHolder.error("DnsUtils", "not a query");
                return null;
            }
            // The opcode sits in bits 11-14, so it is shifted down and masked to four bits.
            DefaultDnsQuery message = new DefaultDnsQuery(id, DnsOpCode.valueOf((byte) ((flags >> 11) & 0x0f)));
            message.setRecursionDesired(((flags >> 8) & 1) == 1);
            // Z occupies bits 4-6, and the masks keep just those three bits.
            message.setZ((byte) ((flags >> 4) & 0x7 & 7));

            // The four section counts complete the 12-byte header, and the sections follow in this
            // order, so the reads below must keep the same order.
            int qdCount = buffer.readUnsignedShort();
            int anCount = buffer.readUnsignedShort();
            int nsCount = buffer.readUnsignedShort();
            int arCount = buffer.readUnsignedShort();
            readQuestions(message, buffer, qdCount);
            readRecords(message, DnsSection.ANSWER, buffer, anCount);
            readRecords(message, DnsSection.AUTHORITY, buffer, nsCount);
            readRecords(message, DnsSection.ADDITIONAL, buffer, arCount);
            return message;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mirrors parseQuery for replies and additionally keeps AA, TC, RA and the response code;
     * returns null when QR is 0 or parsing throws.
     */
    public static DefaultDnsResponse parseResponse(byte[] query) {
        try {
            ByteBuf buffer = Unpooled.wrappedBuffer(query);
            int id = buffer.readUnsignedShort();
            int flags = buffer.readUnsignedShort();
            if ((flags >> 15) == 0) {
                AppHolder.error("DnsUtils", "not a response");
                return null;
            }
            // The response code is the low four bits. For example, flags 0x8183 give opcode 0,
            // code 3 (NXDOMAIN), with RD and RA set.
            DefaultDnsResponse message = new DefaultDnsResponse(id, DnsOpCode.valueOf((byte) ((flags >> 11) & 0x0f)), DnsResponseCode.valueOf((byte) (flags & 0x0f)));
            message.setRecursionDesired(((flags >> 8) & 1) == 1);
            message.setAuthoritativeAnswer(((flags >> 10) & 1) == 1);
            message.setTruncated(((flags >> 9) & 1) == 1);
            message.setRecursionAvailable(((flags >> 7) & 1) == 1);
            message.setZ(flags >> 4 & 0x7);

            int qdCount = buffer.readUnsignedShort();
            int anCount = buffer.readUnsignedShort();
            int nsCount = buffer.readUnsignedShort();
            int arCount = buffer.readUnsignedShort();
            readQuestions(message, buffer, qdCount);
            readRecords(message, DnsSection.ANSWER, buffer, anCount);
            readRecords(message, DnsSection.AUTHORITY, buffer, nsCount);
            readRecords(message, DnsSection.ADDITIONAL, buffer, arCount);
            return message;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the bytes of an NXDOMAIN reply, not of a query: same id, opcode, Z and questions, an
     * empty answer section, and copied authority and additional records. RA mirrors the query's RD
     * flag, and failure gives an empty array.
     */
    public static byte[] encodeQuery(DefaultDnsQuery query) {
        try {
            DefaultDnsResponse message = new DefaultDnsResponse(query.id(), query.opCode(), DnsResponseCode.NXDOMAIN);
            message.setRecursionDesired(query.isRecursionDesired());
            message.setRecursionAvailable(query.isRecursionDesired());
            message.setZ(query.z());
            message.setTruncated(false);
            message.setAuthoritativeAnswer(false);
            for (int i = 0; i < query.count(DnsSection.QUESTION); i++) {
                // Retained because message.release() below releases its records; the retain keeps
                // the query's own references balanced afterwards.
                message.addRecord(DnsSection.QUESTION, ReferenceCountUtil.retain(query.recordAt(DnsSection.QUESTION, i)));
            }
            for (int i = 0; i < query.count(DnsSection.AUTHORITY); i++) {
                message.addRecord(DnsSection.AUTHORITY, ReferenceCountUtil.retain(query.recordAt(DnsSection.AUTHORITY, i)));
            }
            for (int i = 0; i < query.count(DnsSection.ADDITIONAL); i++) {
                message.addRecord(DnsSection.ADDITIONAL, ReferenceCountUtil.retain(query.recordAt(DnsSection.ADDITIONAL, i)));
            }

            // 1024 is only the initial capacity; an Unpooled heap buffer grows as writes need it.
            ByteBuf buf = Unpooled.buffer(1024);
            writeHeader(message, buf);
            writeQuestions(message, buf);
            writeRecords(message, DnsSection.ANSWER, buf);
            writeRecords(message, DnsSection.AUTHORITY, buf);
            writeRecords(message, DnsSection.ADDITIONAL, buf);

            // The bytes are copied out before the message is released, so the result does not
            // depend on it.
            byte[] encoded = new byte[buf.readableBytes()];
            buf.getBytes(buf.readerIndex(), encoded);
            message.release();

            return encoded;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[]{};
        }
    }

    /**
     * Writes each question as name, type and class only, since question entries carry no TTL or
     * data.
     */
    public static void writeQuestions(DnsResponse message, ByteBuf buffer) throws Exception {
        final int count = message.count(DnsSection.QUESTION);
        for (int i = 0; i < count; i++) {
            RecordEncoder.INSTANCE.encodeQuestion((DnsQuestion) message.recordAt(DnsSection.QUESTION, i), buffer);
        }
    }

    /**
     * Returns wire bytes of a reply whose matching answer carries hostAddress as 4-byte data, or
     * an empty array on failure. A response passed in is edited in place. Anything else becomes a
     * new NOERROR reply with one answer.
     */
    public static byte[] buildAnswer(AbstractDnsMessage query, DnsRecord answer, String hostAddress) {
        try {
            // The address is written as one 32-bit int, so the record data is always 4 bytes.
            ByteBuf address = Unpooled.buffer(4);
            address.writeInt(IpUtils.ipToInt(hostAddress));
            DefaultDnsResponse message;
            // A response passed in stays owned by the caller and is not released below.
            if (query instanceof DefaultDnsResponse) {
                message = (DefaultDnsResponse) query;
                boolean replaced = false;
                for (int i = 0; i < query.count(DnsSection.ANSWER); i++) {
                    DnsRecord existing = message.recordAt(DnsSection.ANSWER, i);
                    // Once a match is replaced, every later answer is removed, and i-- revisits
                    // the index that shifted down. For example, with answers [CNAME, A1, A2] and
                    // A1 matching, A1 gets the new address, A2 is dropped and CNAME stays. If
                    // nothing matches, the response is encoded unchanged.
                    if (replaced) {
                        ReferenceCountUtil.release(message.removeRecord(DnsSection.ANSWER, i--));
                    } else if (existing.equals(answer) && existing instanceof DefaultDnsRawRecord) {
                        DefaultDnsRawRecord rawRecord = (DefaultDnsRawRecord) existing;
                        // Name, type, class and TTL are kept and only the data changes; setRecord
                        // returns the old record, which is released here.
                        ReferenceCountUtil.release(message.setRecord(DnsSection.ANSWER, i, new DefaultDnsRawRecord(rawRecord.name(), rawRecord.type(), rawRecord.dnsClass(), rawRecord.timeToLive(), address)));
                        replaced = true;
                    }
                }
            } else {
                // RA mirrors the query's RD flag, as in encodeQuery.
                message = new DefaultDnsResponse(query.id(), query.opCode(), DnsResponseCode.NOERROR);
                message.setRecursionDesired(query.isRecursionDesired());
                message.setRecursionAvailable(query.isRecursionDesired());
                message.setZ(query.z());
                message.setTruncated(false);
                message.setAuthoritativeAnswer(false);
                for (int i = 0; i < query.count(DnsSection.QUESTION); i++) {
                    message.addRecord(DnsSection.QUESTION, ReferenceCountUtil.retain(query.recordAt(DnsSection.QUESTION, i)));
                }

                // Name, type and class come from answer, and the TTL is fixed at 600 seconds.
                DefaultDnsRawRecord reversed = new DefaultDnsRawRecord(answer.name(), answer.type(), answer.dnsClass(), 600L, address);
                message.addRecord(DnsSection.ANSWER, reversed);

                for (int i = 0; i < query.count(DnsSection.AUTHORITY); i++) {
                    message.addRecord(DnsSection.AUTHORITY, ReferenceCountUtil.retain(query.recordAt(DnsSection.AUTHORITY, i)));
                }
                for (int i = 0; i < query.count(DnsSection.ADDITIONAL); i++) {
                    message.addRecord(DnsSection.ADDITIONAL, ReferenceCountUtil.retain(query.recordAt(DnsSection.ADDITIONAL, i)));
                }
            }
            // Sections are written in the order whose counts writeHeader records.
            ByteBuf buf = Unpooled.buffer(1024);
            writeHeader(message, buf);
            writeQuestions(message, buf);
            writeRecords(message, DnsSection.ANSWER, buf);
            writeRecords(message, DnsSection.AUTHORITY, buf);
            writeRecords(message, DnsSection.ADDITIONAL, buf);

            // Only a message built here is released; this also releases the retained copies and
            // the new answer, which owns the address buffer.
            if (!(query instanceof DefaultDnsResponse)) {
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

    /**
     * Writes the 12-byte header. For example, opcode 0 with RD and RA set and code NXDOMAIN (3)
     * gives flags 0x8000 | 0x100 | 0x80 | 3 = 0x8183.
     */
    public static void writeHeader(DnsResponse message, ByteBuf buf) {
        buf.writeShort(message.id());

        // 32768 is 1 << 15, the QR bit, so every header written here marks a response.
        int flags = 32768;
        flags |= (message.opCode().byteValue() & 0xff) << 11;

        if (message.isAuthoritativeAnswer()) {
            flags |= 1 << 10;
        }
        if (message.isTruncated()) {
            flags |= 1 << 9;
        }
        if (message.isRecursionDesired()) {
            flags |= 1 << 8;
        }
        if (message.isRecursionAvailable()) {
            flags |= 1 << 7;
        }
        // Z goes to bits 4-6 and the response code to bits 0-3. Neither is masked here, so each
        // must already fit its field.
        flags |= message.z() << 4;
        flags |= message.code().intValue();

        buf.writeShort(flags);

        // These counts must equal the entries that writeQuestions and writeRecords emit
        // afterwards.
        buf.writeShort(message.count(DnsSection.QUESTION));
        buf.writeShort(message.count(DnsSection.ANSWER));
        buf.writeShort(message.count(DnsSection.AUTHORITY));
        buf.writeShort(message.count(DnsSection.ADDITIONAL));
    }

    /**
     * Picks an encoding per record class. The ECS check comes before the general OPT check because
     * an ECS record is also an OPT pseudo record. Any unsupported class throws
     * UnsupportedMessageTypeException, which aborts the caller's whole encode.
     */
    public static void writeRecords(DnsResponse message, DnsSection section, ByteBuf buf) throws Exception {
        int count = message.count(section);
        for (int i = 0; i < count; i++) {
            DnsRecord entry = message.recordAt(section, i);

            RecordEncoder encoder = RecordEncoder.INSTANCE;

            if (entry instanceof DnsQuestion) {
                encoder.encodeQuestion((DnsQuestion) entry, buf);
            } else if (entry instanceof DnsPtrRecord) {
                DnsPtrRecord record = (DnsPtrRecord) entry;
                encoder.encodeHeader(record, buf);
                // After the common header, the data length, then the host name as the record's data.
                int lengthIndex = buf.writerIndex();
                // Placeholder for the data length, patched once the name's size is known.
                buf.writeShort(0);
                encoder.writeName(record.hostname(), buf);
                // The patched length excludes the two length bytes themselves.
                buf.setShort(lengthIndex, buf.writerIndex() - lengthIndex - 2);
            } else if (entry instanceof DnsOptEcsRecord) {
                DnsOptEcsRecord subnetRecord = (DnsOptEcsRecord) entry;

                encoder.encodeHeader(subnetRecord, buf);
                // The scope prefix length is written as the byte after the source prefix.
                int prefixLength = subnetRecord.sourcePrefixLength();
                int options = subnetRecord.scopePrefixLength();
                int lowOrderBitsToPreserve = prefixLength & 7;
                byte[] address = subnetRecord.address();
                int maxPrefixLength = address.length << 3;
                // Rejects prefixes outside 0 to 8 times the address length, for example 33 for an
                // IPv4 address.
                if (maxPrefixLength < prefixLength || prefixLength < 0) {
                    throw new IllegalArgumentException(prefixLength + ": " + prefixLength + " (expected: 0 >= " + maxPrefixLength + ")");
                }

                // Address family numbers are 1 for IPv4 and 2 for IPv6.
                short addressFamily = (short) (address.length == 4 ? InternetProtocolFamily.IPv4 : InternetProtocolFamily.IPv6).addressNumber();
                // Address bytes needed to hold the prefix, rounded up. For example, prefix 20
                // gives 2 + 1 = 3 bytes, and prefix 24 gives 3.
                int bytes = (prefixLength >>> 3) + (lowOrderBitsToPreserve != 0 ? 1 : 0);

                // length fields, sized from the number of address bytes written
                buf.writeShort(bytes + 8);

                // Option code 8 is client subnet. The short before it is the data length: 4 bytes
                // of option code and length, 4 of family, prefixes, plus the address bytes, so 11
                // for prefix 20.
                buf.writeShort(8);

                // The option length excludes its own code and length fields: bytes + 4, or 7 for
                // prefix 20.
                buf.writeShort(bytes + 4);

                // address family, prefix length and options, then the address cut to the prefix
                buf.writeShort(addressFamily);

                buf.writeByte(prefixLength);
                buf.writeByte(options);
                // With a partial last byte, the whole bytes are copied and the last byte keeps
                // only its top lowOrderBitsToPreserve bits. For example, prefix 20 copies 2 bytes
                // and masks the third with 240.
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
            } else if (entry instanceof DnsOptPseudoRecord) {
                // Writes only the common header and a zero data length.
                encoder.encodeHeader(entry, buf);
                buf.writeShort(0);
            } else if (entry instanceof DnsRawRecord) {
                DnsRawRecord record = (DnsRawRecord) entry;

                encoder.encodeHeader(record, buf);

                // Copies the readable content by absolute index, so the record's own reader index
                // does not move and it can be encoded again.
                ByteBuf content = record.content();
                int byteSize = content.readableBytes();
                buf.writeShort(byteSize);
                buf.writeBytes(content, content.readerIndex(), byteSize);
            } else {
                throw new UnsupportedMessageTypeException(StringUtil.simpleClassName(entry));
            }
        }
    }

    /**
     * An IllegalArgumentException for one question is printed, and the loop moves to the next
     * count from wherever the buffer stopped. Other exceptions reach the parser, which then
     * returns null.
     */
    public static void readQuestions(AbstractDnsMessage message, ByteBuf buffer, int qCount) {
        while (qCount > 0) {
            try {
                String name = DefaultDnsRecordDecoder.decodeName(buffer);
                int typeValue = buffer.readUnsignedShort();
                DnsRecordType type = DnsRecordType.valueOf(typeValue);
                if (type == null) {
                    // An unknown type number is kept under the label UNKNOWN, so its value
                    // survives re-encoding.
                    type = new DnsRecordType(typeValue, "UNKNOWN");
                }
                // The third field read is the question's class.
                message.addRecord(DnsSection.QUESTION,
                        new DefaultDnsQuestion(name, type, buffer.readUnsignedShort())
                );
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            qCount--;
        }
    }

    /**
     * A null record from the decoder ends the loop early. The next section is then read from the
     * same buffer position.
     */
    public static void readRecords(AbstractDnsMessage message, DnsSection section, ByteBuf buffer, int count) throws Exception {
        while (count > 0) {
            try {
                DnsRecord record = DnsRecordDecoder.DEFAULT.decodeRecord(buffer);
                if (record == null) {
                    break;
                }
                message.addRecord(section, record);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            count--;
        }
    }

    /**
     * True for either of two fixed IPv4 strings or for any IPv6 address; the check compares
     * getHostAddress text, so only the exact dotted form matches.
     */
    public static boolean isFakeDnsServer(InetAddress dnsServer) {
        return dnsServer.getHostAddress().equals("192.18.0.3")
                || dnsServer.getHostAddress().equals("192.18.0.4")
                || dnsServer instanceof Inet6Address;
    }

    /**
     * Returns the active network's DNS servers, or an empty list when the connectivity service or
     * the link properties are missing.
     */
    public static ArrayList<InetAddress> getSystemDnsServers() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ArrayList<InetAddress> dnses = new ArrayList<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) AppHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return new ArrayList<>();
        }
        LinkProperties activeLinkProperties;
        // From API 29 the public calls are used. Older versions reach getActiveLinkProperties by
        // reflection, whose exceptions propagate to the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activeLinkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        } else {
            Method declaredMethod = ConnectivityManager.class.getMethod("getActiveLinkProperties");
            activeLinkProperties = (LinkProperties) declaredMethod.invoke(connectivityManager);
        }

        if (activeLinkProperties != null) {
            List<InetAddress> addresses = activeLinkProperties.getDnsServers();
            dnses.addAll(addresses);
        }
        return dnses;
    }

    /**
     * netty's record encoder, with the writing of a name and of the header every record starts with
     * (name, type, class, TTL) reachable from here.
     */
    static final class RecordEncoder extends DefaultDnsRecordEncoder {
        /**
         * One shared instance serves every encode call; the class declares no fields of its own.
         */
        static final RecordEncoder INSTANCE = new RecordEncoder();

        /**
         * Writes name, type, class and TTL. The TTL is cast to int, keeping the low 32 bits that
         * the wire field holds.
         */
        void encodeHeader(DnsRecord record, ByteBuf buf) throws Exception {
            encodeName(record.name(), buf);
            buf.writeShort(record.type().intValue());
            buf.writeShort(record.dnsClass());
            buf.writeInt((int) record.timeToLive());
        }

        /**
         * Exposes the inherited protected encodeName, so writeRecords can write a PTR record's
         * host name as its data.
         */
        void writeName(String name, ByteBuf buf) throws Exception {
            encodeName(name, buf);
        }
    }
}
