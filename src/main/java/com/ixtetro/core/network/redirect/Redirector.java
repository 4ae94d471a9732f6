/*
 * Accepts redirected TCP connections on a loopback port, looks up each one's original destination
 * and app by the client's source port, routes it, opens an upstream socket and copies bytes both
 * ways until both sides finish. startServer must run first: it binds the socket, sets port and
 * starts the accept thread, which hands each client to a cached worker pool. Client and upstream
 * sockets sit in a shared concurrent set so stopServer can close them all and end every relay.
 * Proxies are reached by an HTTP CONNECT or SOCKS5 handshake, the local Shadowsocks and VMess
 * helpers through SOCKS5, and direct traffic by a plain connect.
 */
package com.ixtetro.core.network.redirect;

import android.util.Base64;

import com.app.core.ConnectionCounter;
import com.ixtetro.SurfboardVpnService;
import com.ixtetro.core.ConnectionRecord;
import com.ixtetro.core.common.IpUtils;
import com.ixtetro.core.profile.ConnectionInfo;
import com.ixtetro.core.profile.RouteResult;
import com.ixtetro.core.profile.proxy.HttpProxy;
import com.ixtetro.core.profile.proxy.Proxy;
import com.ixtetro.core.profile.proxy.RejectProxy;
import com.ixtetro.core.profile.proxy.ShadowsocksProxy;
import com.ixtetro.core.profile.proxy.Socks5Proxy;
import com.ixtetro.core.profile.proxy.VmessProxy;
import com.ixtetro.database.AppDatabase;
import com.ixtetro.log.AppHolder;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocketFactory;

/**
 * The TCP side of the tunnel: the engine sends each TCP connection of an app to this server on
 * 127.0.0.1:{@link #port}, keeping the app's source port, under which the engine saved the original
 * destination (SurfboardVpnService.saveConnectionInfo). The connection is routed by the profile's
 * rules and carried directly, through an HTTP/SOCKS5 proxy, or through the local ss-local/v2ray
 * process of a Shadowsocks/VMess proxy; a rejected one is closed. Each ends up in the
 * recent-requests log, and the number of open ones is published.
 */
public class Redirector {
    private static final String TAG = "Redirector";
    /**
     * Used both for proxies and for direct destinations; a connect that hangs fails with an
     * IOException after 10 seconds, which handle logs.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * Static, so the published count covers every Redirector instance; each handled client raises
     * it once at the start and lowers it once in its finally block.
     */
    private static final AtomicInteger active = new AtomicInteger();

    /**
     * Stays 0 until startServer binds, and stays 0 if binding fails; afterwards it holds the port
     * the system picked.
     */
    public int port;
    private final SurfboardVpnService service;
    /**
     * Written from the accept thread and the workers and read by stopServer, hence a concurrent
     * set.
     */
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    /**
     * Unbounded cached pool: one worker per live connection, and each worker also starts an uplink
     * thread in relay.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private ServerSocket server;

    public Redirector(SurfboardVpnService service) {
        this.service = service;
    }

    public void startServer() {
        try {
            // Port 0 lets the system pick a free port, with a backlog of 128 and only the loopback
            // address bound; on failure it logs and returns with no acceptor thread.
            server = new ServerSocket(0, 128, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            AppHolder.error(TAG, "cannot listen: " + e);
            return;
        }
        port = server.getLocalPort();
        Thread acceptor = new Thread(this::acceptLoop, "Redirector:" + port);
        // A daemon thread never keeps the process alive; the loop ends by itself once the server
        // socket is closed.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stopServer() {
        // Closing the server first makes the pending accept throw so the loop exits; closing each
        // open socket then ends both copy directions of every relay, and shutdownNow interrupts
        // the workers and refuses new tasks.
        closeQuietly(server);
        for (Closeable c : open) {
            closeQuietly(c);
        }
        workers.shutdownNow();
    }

    private void acceptLoop() {
        // Read once into a local so the loop keeps testing the socket it started with.
        ServerSocket listening = server;
        while (!listening.isClosed()) {
            try {
                Socket client = listening.accept();
                // Added before the hand-over so stopServer can close a client that no worker has
                // picked up yet.
                open.add(client);
                // After shutdownNow, execute throws RejectedExecutionException; the catch below
                // absorbs it and the loop then sees the closed server.
                workers.execute(() -> handle(client));
            } catch (IOException e) {
                // An exception after close is the normal way the loop ends, so it is not logged.
                if (!listening.isClosed()) {
                    AppHolder.error(TAG, "accept: " + e);
                }
            } catch (RuntimeException e) {
                // stopped while handing over
            }
        }
    }

    private void handle(Socket client) {
        // Counted before anything can fail so the finally block's decrement always pairs with it.
        ConnectionCounter.INSTANCE.getActiveConnections().postValue(active.incrementAndGet());
        Socket upstream = null;
        ConnectionRecord record = null;
        // Stays -1 when the connection is rejected or fails before relay returns, and that -1 is
        // what the record stores as its byte total.
        long carried = -1;
        try {
            // A missing entry ends the connection before any record exists, so nothing reaches the
            // database for it.
            ConnectionInfo info = service.connectionInfos.get(client.getPort());
            if (info == null) {
                AppHolder.error(TAG, "unknown connection from port " + client.getPort());
                return;
            }
            // From here on the destination is an IPv4 int, the form matchRoute, getDomainForIp and
            // the fake-IP test take.
            int destIp = IpUtils.addressToInt(info.destination.getAddress());
            int destPort = info.destination.getPort();
            RouteResult route = service.matchRoute(0, info.packageName, destIp, destPort);
            String domain = service.getDomainForIp(destIp);
            String host = domain != null ? domain : IpUtils.intToIp(destIp);
            record = new ConnectionRecord(System.currentTimeMillis(), info.packageName, host, route.rule, null,
                    route.proxy.name);
            record.port = destPort;
            record.type = "TCP";
            AppHolder.info(TAG, route.rule + ": [" + info.packageName + "] TCP " + host + ":" + destPort + " -> "
                    + route.proxy.name);
            // A rejected connection still gets a record with a byte total of -1, and its client is
            // closed by the finally block without any reply.
            if (route.proxy instanceof RejectProxy) {
                return;
            }
            upstream = connect(route.proxy, host, destIp, destPort);
            // Tracked so stopServer can close it and end the relay.
            open.add(upstream);
            carried = relay(client, upstream);
        } catch (IOException e) {
            // Connect, handshake and relay failures all land here; the record is still saved by
            // the finally block.
            AppHolder.error(TAG, "connection failed: " + e);
        } finally {
            // Both sockets are closed on every path, including the reject and unknown-port
            // returns; closeQuietly skips a null upstream.
            closeQuietly(client);
            closeQuietly(upstream);
            open.remove(client);
            if (upstream != null) {
                open.remove(upstream);
            }
            if (record != null) {
                // Written only once the connection has ended, so the byte total is final.
                record.totalBytes = carried;
                insert(record);
            }
            ConnectionCounter.INSTANCE.getActiveConnections().postValue(active.decrementAndGet());
        }
    }

    /** A connected socket to the destination, through the given proxy. */
    private Socket connect(Proxy proxy, String host, int destIp, int destPort) throws IOException {
        if (proxy instanceof HttpProxy) {
            HttpProxy http = (HttpProxy) proxy;
            Socket socket = open(http.server, http.port);
            if (http.tls) {
                // The TLS socket is layered over the already connected plain one with autoClose
                // true, so closing it closes both; its handshake runs on the first write in
                // httpConnect.
                socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, http.server, http.port, true);
            }
            httpConnect(socket, host, destPort, http.username, http.password);
            return socket;
        }
        if (proxy instanceof Socks5Proxy) {
            Socks5Proxy socks = (Socks5Proxy) proxy;
            Socket socket = open(socks.server, socks.port);
            if (socks.tls) {
                socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, socks.server, socks.port, true);
            }
            socksConnect(socket, host, destPort, socks.username, socks.password);
            return socket;
        }
        if (proxy instanceof ShadowsocksProxy) {
            // ss-local serves every Shadowsocks proxy on one port and picks the server by its name
            Socket socket = open("127.0.0.1", ((ShadowsocksProxy) proxy).localPort);
            // The user name is "ss" and the password the Base64 of the proxy's UTF-8 name, which
            // is how that name reaches ss-local.
            socksConnect(socket, host, destPort, "ss",
                    Base64.encodeToString(proxy.name.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            return socket;
        }
        if (proxy instanceof VmessProxy) {
            Socket socket = open("127.0.0.1", ((VmessProxy) proxy).localPort);
            // Sent without credentials, so only the no-authentication method is offered.
            socksConnect(socket, host, destPort, null, null);
            return socket;
        }
        // direct: to the real address of a fake IP's domain
        InetAddress address;
        // A fake IP is not routable, so the real address is the one learned for the host name, or
        // a fresh lookup when none is known; other destinations are dialed as given.
        if (service.fakeIpMapper.isFakeIp(destIp)) {
            Integer learned = service.ipDomainMap.getIp(host);
            address = learned != null ? InetAddress.getByName(IpUtils.intToIp(learned)) : resolve(host);
        } else {
            address = InetAddress.getByName(IpUtils.intToIp(destIp));
        }
        Socket socket = new Socket();
        service.protect(socket);
        socket.connect(new InetSocketAddress(address, destPort), CONNECT_TIMEOUT_MS);
        return socket;
    }

    /**
     * Tries service.resolveOnDefaultNetwork and, if that throws, falls back to the platform
     * resolver, whose failure propagates as an UnknownHostException.
     */
    private InetAddress resolve(String host) throws IOException {
        try {
            return service.resolveOnDefaultNetwork(host);
        } catch (IOException e) {
            return InetAddress.getByName(host);
        }
    }

    /**
     * The address may be a host name, which InetSocketAddress resolves when it is constructed,
     * before the timed connect.
     */
    private Socket open(String server, int serverPort) throws IOException {
        Socket socket = new Socket();
        service.protect(socket);
        socket.connect(new InetSocketAddress(server, serverPort), CONNECT_TIMEOUT_MS);
        return socket;
    }

    private static void httpConnect(Socket socket, String host, int port, String username, String password)
            throws IOException {
        // The destination appears as host:port in both the request line and the Host header, e.g.
        // CONNECT example.com:443 HTTP/1.1.
        StringBuilder request = new StringBuilder("CONNECT ").append(host).append(':').append(port)
                .append(" HTTP/1.1\r\nHost: ").append(host).append(':').append(port).append("\r\n");
        // Basic credentials are sent only when a user name exists; a null password becomes empty,
        // so user u sends the Base64 of "u:".
        if (username != null) {
            String credentials = username + ":" + (password == null ? "" : password);
            request.append("Proxy-Authorization: Basic ")
                    .append(Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                    .append("\r\n");
        }
        request.append("\r\n");
        socket.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time so nothing past the blank line, which belongs to the tunnelled
        // stream, is taken from the socket; end of stream or more than 8192 header bytes ends the
        // handshake with an IOException.
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0 || head.size() > 8192) {
                throw new IOException("HTTP proxy closed the connection");
            }
            head.write(b);
        }
        String status = head.toString("ISO-8859-1");
        // For "HTTP/1.1 200 Connection established", splitting at spaces into at most three parts
        // leaves 200 second; any other status, e.g. 407, is refused with the status line in the
        // message.
        String[] parts = status.split(" ", 3);
        if (parts.length < 2 || !parts[1].equals("200")) {
            throw new IOException("HTTP proxy refused: " + status.split("\r\n", 2)[0]);
        }
    }

    private static void socksConnect(Socket socket, String host, int port, String username, String password)
            throws IOException {
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        boolean auth = username != null;
        // Greeting: version 5, one method, then 2 for user/password or 0 for none; the reply must
        // carry version 5 and exactly that method.
        out.write(auth ? new byte[] {5, 1, 2} : new byte[] {5, 1, 0});
        byte[] reply = readFully(in, 2);
        if (reply[0] != 5 || (reply[1] & 0xff) != (auth ? 2 : 0)) {
            throw new IOException("SOCKS5 proxy refused the method");
        }
        if (auth) {
            byte[] user = username.getBytes(StandardCharsets.UTF_8);
            byte[] pass = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream login = new ByteArrayOutputStream();
            // Sub-negotiation: version 1, then the length-prefixed user name and password; only a
            // zero status in the second reply byte is accepted.
            login.write(1);
            login.write(user.length);
            login.write(user);
            login.write(pass.length);
            login.write(pass);
            out.write(login.toByteArray());
            if (readFully(in, 2)[1] != 0) {
                throw new IOException("SOCKS5 proxy refused the login");
            }
        }
        byte[] name = host.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // CONNECT by domain name: version 5, command 1, reserved 0, address type 3 and the name's
        // length, so even a dotted IP is sent as text.
        request.write(new byte[] {5, 1, 0, 3, (byte) name.length});
        request.write(name);
        // Port in network order; write keeps only the low 8 bits, so 443 goes out as 1 then 187.
        request.write(port >> 8);
        request.write(port);
        out.write(request.toByteArray());
        // Reply head: version, status, reserved byte and address type; any non-zero status refuses
        // the connect.
        byte[] head = readFully(in, 4);
        if (head[1] != 0) {
            throw new IOException("SOCKS5 connect failed: " + head[1]);
        }
        // The bound address is skipped: 4 bytes for type 1, 16 for type 4, otherwise a length byte
        // and that many bytes, plus 2 for the bound port; after this the socket carries only the
        // destination's data.
        int addressLength = head[3] == 1 ? 4 : head[3] == 4 ? 16 : readFully(in, 1)[0] & 0xff;
        readFully(in, addressLength + 2);
    }

    /**
     * Loops because one read may return fewer bytes than asked; end of stream before n bytes is an
     * IOException.
     */
    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int read = 0; read < n; ) {
            int r = in.read(b, read, n - read);
            if (r < 0) {
                throw new IOException("proxy closed the connection");
            }
            read += r;
        }
        return b;
    }

    /** Copies both ways until both sides are done; the bytes carried. */
    private long relay(Socket client, Socket upstream) throws IOException {
        // The uplink total is set by another thread, hence the AtomicLong; join makes it visible
        // before it is summed.
        AtomicLong up = new AtomicLong();
        Thread uplink = new Thread(() -> up.set(copy(client, upstream)), TAG + ":up");
        uplink.setDaemon(true);
        uplink.start();
        // The downlink runs on the calling worker; join then waits for the uplink, so 500 bytes
        // sent plus 12000 received returns 12500.
        long down = copy(upstream, client);
        try {
            uplink.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, as set by shutdownNow; the uplink total read after this
            // may be partial.
            Thread.currentThread().interrupt();
        }
        return up.get() + down;
    }

    private static long copy(Socket from, Socket to) {
        long total = 0;
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                total += n;
            }
            // End of input only half-closes the target, so its peer sees end of stream while the
            // opposite direction keeps flowing.
            to.shutdownOutput();
        } catch (IOException e) {
            // On error the target is closed whole, so the opposite copy, which reads from it,
            // fails too and closes its own target; both directions end, and bytes counted so far
            // are still returned.
            closeQuietly(to);
        }
        return total;
    }

    private static void insert(ConnectionRecord record) {
        try {
            // Database errors are logged and dropped so handle's finally block still lowers the
            // count.
            AppDatabase.getInstance().recordDao().insert(record);
        } catch (RuntimeException e) {
            AppHolder.error(TAG, "record not saved: " + e);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        // Null is skipped, so callers need not check for sockets that were never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
