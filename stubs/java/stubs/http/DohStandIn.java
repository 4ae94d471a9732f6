/*
 * Unlike a server that follows RFC 1035, the reply's flags do not copy the query's opcode (only RD
 * is kept). The answer record's class is always IN, whatever class the question gave.
 */
package stubs.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Locale;

/**
 * Stand-in for a DNS-over-HTTPS resolver (RFC 8484): takes a DNS query message (POST body of type
 * application/dns-message, or GET ?dns=base64url) and answers it as a resolver that knows only the
 * loopback names (RFC 6761): "localhost" and *.localhost have A 127.0.0.1 and AAAA ::1, every other
 * name is NXDOMAIN. A malformed query gets HTTP 400.
 */
final class DohStandIn implements HttpHandler {
    private static final int TYPE_A = 1;
    private static final int TYPE_AAAA = 28;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] query;
        if ("POST".equals(exchange.getRequestMethod())) {
            query = readAll(exchange.getRequestBody());
        } else {
            String raw = exchange.getRequestURI().getRawQuery();
            String dns = raw != null && raw.startsWith("dns=") ? raw.substring(4) : "";
            query = Base64.getUrlDecoder().decode(dns);
        }
        byte[] answer;
        try {
            answer = answer(query);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            HttpStandIn.send(exchange, 400, "text/plain", "malformed DNS query");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    static byte[] answer(byte[] query) {
        ByteBuffer in = ByteBuffer.wrap(query);
        int id = in.getShort() & 0xffff;
        int flags = in.getShort() & 0xffff;
        int questions = in.getShort() & 0xffff;
        in.position(12);
        if ((flags & 0x8000) != 0 || questions != 1) throw new IllegalArgumentException("not one question");
        StringBuilder name = new StringBuilder();
        for (int length = in.get() & 0xff; length != 0; length = in.get() & 0xff) {
            if (length > 63) throw new IllegalArgumentException("bad label");
            byte[] label = new byte[length];
            in.get(label);
            if (name.length() > 0) name.append('.');
            name.append(new String(label, java.nio.charset.StandardCharsets.US_ASCII));
        }
        int type = in.getShort() & 0xffff;
        in.getShort(); // class
        int questionEnd = in.position();

        String host = name.toString().toLowerCase(Locale.ROOT);
        boolean loopback = host.equals("localhost") || host.endsWith(".localhost");
        byte[] address = !loopback ? null
                : type == TYPE_A ? new byte[] {127, 0, 0, 1}
                : type == TYPE_AAAA ? new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}
                : null;
        int rcode = loopback ? 0 : 3;

        ByteBuffer out = ByteBuffer.allocate(questionEnd + 32);
        out.putShort((short) id);
        out.putShort((short) (0x8000 | (flags & 0x0100) | 0x0080 | rcode)); // QR, RD copied, RA
        out.putShort((short) 1).putShort((short) (address == null ? 0 : 1)).putShort((short) 0).putShort((short) 0);
        out.put(query, 12, questionEnd - 12);
        if (address != null) {
            out.putShort((short) 0xc00c).putShort((short) type).putShort((short) 1).putInt(60);
            out.putShort((short) address.length).put(address);
        }
        byte[] message = new byte[out.position()];
        out.flip();
        out.get(message);
        return message;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
