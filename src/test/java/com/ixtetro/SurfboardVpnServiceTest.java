/*
 * Drives SurfboardVpnService under Robolectric from start to destroy. It checks the tunnel the
 * service builds, how connections are routed by rule and outbound mode, local DNS answers and
 * fake-IP rewriting, the redirector that carries connections, and how the service reacts to group,
 * traffic, network, stop and revoke events. setUp records connected and disconnected broadcasts in
 * events, turns toasts on and saves the Home profile. start then selects that profile, starts the
 * service through its static entry point and waits for the connected event, so a test must call
 * start before it touches service. tearDown destroys the service only while it is still the
 * running instance, which keeps a service that a test already destroyed from being destroyed
 * twice.
 */
package com.ixtetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.core.LocalServer;
import com.ixtetro.core.UdpRelay;
import com.ixtetro.core.common.IpUtils;
import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.profile.DnsHandleResult;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.core.profile.RouteResult;
import com.ixtetro.core.profile.proxy.ShadowsocksProxy;
import com.ixtetro.database.AppDatabase;
import com.ixtetro.utils.DnsUtils;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.dns.DefaultDnsResponse;
import io.netty.handler.codec.dns.DnsRawRecord;
import io.netty.handler.codec.dns.DnsResponseCode;
import io.netty.handler.codec.dns.DnsSection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import internal.main.vpn.TunnelState;

@RunWith(RobolectricTestRunner.class)
public class SurfboardVpnServiceTest {
    /**
     * The Home profile used by most tests. The PROCESS-NAME rule comes before DOMAIN-SUFFIX, so
     * com.example.app is rejected even for an example.com name. The Proxy group chooses between
     * Web and Socks. The Host section gives local.test a fixed answer and hands *.corp.test names
     * to their own name server.
     */
    static final String PROFILE = "[General]\n"
            + "dns-server = system, 1.1.1.1\n"
            + "[Proxy]\n"
            + "Web = http, proxy.test, 3128\n"
            + "Socks = socks5, socks.test, 1080\n"
            + "[Proxy Group]\n"
            + "Proxy = select, Web, Socks\n"
            + "[Rule]\n"
            + "PROCESS-NAME,com.example.app,REJECT\n"
            + "DOMAIN-SUFFIX,example.com,Proxy\n"
            + "IP-CIDR,10.0.0.0/8,DIRECT\n"
            + "GEOIP,US,Socks\n"
            + "FINAL,Proxy\n"
            + "[Host]\n"
            + "local.test = 10.0.0.9\n"
            + "*.corp.test = server:10.0.0.53\n";

    Application app;
    /**
     * Filled by listener, and polled by await after each idle of the main looper; tests clear it
     * before they wait for a second connected.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only the two connection callbacks are overridden, and each adds its name to events.
     */
    final ProxyStateListener listener = new ProxyStateListener() {
        @Override
        public void onVpnConnected(Context context) {
            events.add("connected");
        }

        @Override
        public void onVpnDisconnected(Context context) {
            events.add("disconnected");
        }
    };
    /**
     * Set by start; tearDown compares service with SurfboardVpnService.instance to tell whether it
     * is still running.
     */
    ServiceController<SurfboardVpnService> controller;
    SurfboardVpnService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(listener, ProxyStateListener.INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED);
        // Toasts are turned on so that the reload and revoke toasts are shown and ShadowToast can
        // read them.
        AppPrefs.getPreferences().edit().putBoolean(app.getString(com.ixtetro.R.string.setting_show_toast_key), true).apply();
        // The profile exists in every test, but doesNotStartWithoutAProfile still cannot start,
        // because only start selects it.
        assertTrue(ProfileManager.getInstance().saveProfile(new Profile("Home", PROFILE)));
    }

    @After
    public void tearDown() throws Exception {
        // A test that never started leaves service null, and a test that destroyed its service
        // leaves instance cleared, so neither is destroyed here.
        if (service != null && SurfboardVpnService.instance == service) {
            controller.destroy();
        }
    }

    void start() throws Exception {
        // Every start begins with an empty record table, which lets
        // carriesAndLogsRedirectedConnections wait for exactly two records.
        AppDatabase.getInstance().recordDao().deleteAll(); // opened now, the service's clearing is done at once
        ProfileManager.getInstance().selectProfile("Home");
        // startVpnService only sends the start intent. Robolectric records it, and the next lines
        // build the service from that intent, since nothing runs it on its own.
        assertTrue(SurfboardVpnService.startVpnService(app));
        Intent intent = shadowOf(app).getNextStartedService();
        // One create and one startCommand with start id 1; a later startCommand with id 2 acts as
        // a second start.
        controller = Robolectric.buildService(SurfboardVpnService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        // The service is ready only once it broadcasts connected, so the test polls for that event
        // instead of asserting at once.
        await(() -> events.contains("connected"));
    }

    /**
     * Polls up to 500 times, running pending main-looper work and then sleeping 10 ms each round,
     * so a condition gets about five seconds before the final assertTrue fails. The looper is
     * idled inside the loop because Robolectric runs posted main-looper tasks, including
     * broadcasts to listener, only when it is idled.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startsTheTunnelAndStopsIt() throws Exception {
        // Stored before start, so the tunnel built at start disallows com.bypass.
        AppPrefs.getPreferences().edit().putStringSet("bypass_apps_list", Collections.singleton("com.bypass")).apply();
        start();
        assertEquals(service, SurfboardVpnService.instance);
        // TunShadow.config holds what the last established builder received; containsAll ignores
        // order and any other entries.
        assertTrue(TunShadow.config.containsAll(List.of("address 192.18.0.1/32", "route 0.0.0.0/0", "dns 1.1.1.1",
                "dns 192.18.0.3", "dns 192.18.0.4", "disallow com.bypass")));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("vpn", notification.getChannelId());
        assertEquals(Boolean.TRUE, TunnelState.INSTANCE.getState().getValue());
        // Kept so that the end of the test can check the redirector no longer accepts on it.
        int port = service.getRedirectorPort();
        assertTrue(port > 0);

        // a second start replaces the tunnel: the engine runs on the new one, the old one is closed
        ParcelFileDescriptor first = service.tunDescriptor;
        Thread engine = service.vpnThread;
        // Cleared so that the wait below sees the connected event of the second start, not the
        // first.
        events.clear();
        controller.startCommand(0, 2);
        await(() -> events.contains("connected"));
        assertFalse(first.getFileDescriptor().valid());
        assertFalse(engine.isAlive());
        assertTrue(service.vpnThread.isAlive());
        // The port is read again after the second start, because the one checked after destroy
        // must be the current one.
        port = service.getRedirectorPort();

        controller.destroy();
        await(() -> events.contains("disconnected"));
        assertNull(SurfboardVpnService.instance);
        assertEquals(Boolean.FALSE, TunnelState.INSTANCE.getState().getValue());
        // Connecting to the last port must be refused once destroy has run; a connection that
        // succeeds throws the AssertionError.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            throw new AssertionError("the redirector still listens");
        } catch (ConnectException expected) {
            // released
        }
    }

    @Test
    public void startsTheLocalProxiesOfShadowsocksAndVmess() throws Exception {
        // Replaces the Home profile with a Shadowsocks proxy and a VMess proxy, with FINAL routing
        // to the VMess one.
        assertTrue(ProfileManager.getInstance().saveProfile(new Profile("Home", "[Proxy]\n"
                + "HK = ss, hk.test, 8388, encrypt-method=aes-128-gcm, password=pw, udp-relay=true\n"
                + "US = vmess, us.test, 443, username=0b2c\n"
                + "[Rule]\nFINAL,US\n")));
        // Points the app's native library directory at target/native before start, so the
        // processes the service launches during start come from there.
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        start();
        // The objects are kept in locals so that they can still be checked after the reload and
        // after destroy.
        LocalServer protectServer = service.localServer;
        UdpRelay relay = service.udpRelay;
        java.lang.Process ssLocal = service.ssProcess;
        java.lang.Process vmess = service.vmessProcess;
        assertTrue(protectServer.isAlive() && relay.isAlive() && ssLocal.isAlive() && vmess.isAlive());
        Profile started = service.profile;
        // The reload puts a new Profile object in service.profile. The test waits for that, then
        // for the Shadowsocks port named in the new profile to answer.
        SurfboardVpnService.reloadProfile(service, true);
        await(() -> service.profile != started); // the processes keep running, so do their ports
        int ssPort = ((ShadowsocksProxy) service.profile.getProxy("HK")).localPort;
        // greets is retried by await until the local Shadowsocks process answers on that port.
        await(() -> greets(ssPort));

        // a request that hands over no socket is refused
        try (LocalSocket client = localSocket("protect_path")) {
            client.getOutputStream().write(0);
            assertEquals(1, client.getInputStream().read());
        }

        // the UDP relay sends a framed datagram to the proxy's SOCKS5 UDP port and frames the answer back
        try (DatagramSocket proxy = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             LocalSocket engine = localSocket("udp_relay_path")) {
            proxy.setSoTimeout(5000);
            DataOutputStream out = new DataOutputStream(engine.getOutputStream());
            out.writeShort(proxy.getLocalPort());
            out.writeInt(IpUtils.ipToInt("10.0.0.7"));
            out.writeShort(53);
            out.writeShort(2);
            out.write(new byte[] {'h', 'i'});
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            proxy.receive(packet);
            assertArrayEquals(new byte[] {0, 0, 0, 1, 10, 0, 0, 7, 0, 53, 'h', 'i'},
                    Arrays.copyOf(packet.getData(), packet.getLength()));
            proxy.send(packet);
            DataInputStream in = new DataInputStream(engine.getInputStream());
            // The frame sent back to the engine holds the source address, the port, the payload
            // length 2 and the payload; only its first byte is read.
            assertEquals(IpUtils.ipToInt("10.0.0.7"), in.readInt());
            assertEquals(53, in.readUnsignedShort());
            assertEquals(2, in.readUnsignedShort());
            assertEquals('h', in.read());
        }

        // a connection routed to the VMess proxy goes through the v2ray process
        try (ServerSocket echo = echoOnce()) {
            // Uid 10998 maps to a package that no rule names, so FINAL routes it to US, the VMess
            // proxy.
            shadowOf(app.getPackageManager()).setPackagesForUid(10998, "com.other");
            assertEquals('x', connect(10998, echo.getLocalPort()));
        }

        // After destroy both helper threads must end within a second and both processes must exit;
        // waitFor gives false for a process still running at the timeout.
        controller.destroy();
        protectServer.join(1000);
        relay.join(1000);
        assertFalse(protectServer.isAlive() || relay.isAlive());
        assertTrue(ssLocal.waitFor(1, TimeUnit.SECONDS) && vmess.waitFor(1, TimeUnit.SECONDS));
    }

    /**
     * Connects to a filesystem-namespace socket of that name in the service's no-backup files
     * directory, where the protect server and the UDP relay listen.
     */
    LocalSocket localSocket(String name) throws Exception {
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(new File(service.getNoBackupFilesDir(), name).getPath(),
                LocalSocketAddress.Namespace.FILESYSTEM));
        return socket;
    }

    /**
     * Sends a SOCKS5 greeting offering one method, no authentication. The result is true only when
     * the reply starts with version 5 and method 0; any exception, such as a refused connection
     * while the process is still starting, gives false.
     */
    static boolean greets(int socksPort) {
        try (Socket socket = new Socket("127.0.0.1", socksPort)) {
            socket.getOutputStream().write(new byte[] {5, 1, 0});
            return socket.getInputStream().read() == 5 && socket.getInputStream().read() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void doesNotStartWithoutAProfile() {
        // No profile has been selected here, so startVpnService returns false and sends no service
        // intent.
        assertFalse(SurfboardVpnService.startVpnService(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void routesByModeAndRulesInOrder() throws Exception {
        start();
        String fake = service.fakeIpMapper.allocate("www.example.com", "Proxy");
        assertRoute("REJECT", "PROCESS-NAME,com.example.app", route("com.example.app", fake));
        assertRoute("Web", "DOMAIN-SUFFIX,example.com", route("com.other", fake));
        assertRoute("DIRECT", "IP-CIDR,10.0.0.0/8", route("com.other", "10.1.2.3"));
        assertRoute("Socks", "GEOIP,US", route("com.other", "8.8.8.8"));
        assertRoute("Web", "FINAL", route("com.other", "5.1.2.3"));
        // The app's own package goes DIRECT under the SELF rule.
        assertRoute("DIRECT", "SELF", route(app.getPackageName(), "5.1.2.3"));
        assertRoute("DIRECT", "DNS", service.matchRoute(0, "com.other", IpUtils.ipToInt("192.18.0.4"), 53));

        // A mode switch arrives as a broadcast, so the looper is idled before routing again. In
        // global mode even the rejected app with a 10.x address goes to Web under OUTBOUND, and in
        // direct mode the example.com fake IP goes DIRECT.
        ProxyStateListener.switchOutboundMode("global");
        shadowOf(Looper.getMainLooper()).idle();
        assertRoute("Web", "OUTBOUND", route("com.example.app", "10.1.2.3"));
        ProxyStateListener.switchOutboundMode("direct");
        shadowOf(Looper.getMainLooper()).idle();
        assertRoute("DIRECT", "OUTBOUND", route("com.example.app", fake));
    }

    /**
     * Matches a connection from packageName to ip on port 443 with uid 0.
     */
    RouteResult route(String packageName, String ip) throws Exception {
        return service.matchRoute(0, packageName, IpUtils.ipToInt(ip), 443);
    }

    static void assertRoute(String proxy, String rule, RouteResult result) {
        // Proxy name and rule are compared as one string, so a failure shows both.
        assertEquals(proxy + " " + rule, result.proxy.name + " " + result.rule);
    }

    @Test
    public void answersDnsQueriesLocally() throws Exception {
        start();
        // local.test is answered from the Host section.
        DefaultDnsResponse local = answer(DnsPackets.query("local.test", DnsPackets.A, false));
        assertEquals("10.0.0.9", firstAddress(local));

        // This query for an example.com name is answered with a fake address, and the mapper
        // resolves that address back to the domain.
        String fake = firstAddress(answer(DnsPackets.query("www.example.com", DnsPackets.A, true)));
        assertEquals("www.example.com", service.fakeIpMapper.lookup(IpUtils.ipToInt(fake)).domain);

        // An AAAA query for the same name gets NXDOMAIN.
        DefaultDnsResponse blocked = answer(DnsPackets.query("www.example.com", DnsPackets.AAAA, true));
        assertEquals(DnsResponseCode.NXDOMAIN, blocked.code());

        DnsHandleResult forwarded = DnsHandleResult.parseFrom(
                service.handleDnsQueryLocally(DnsPackets.query("git.corp.test", DnsPackets.A, false)));
        assertEquals("10.0.0.53", forwarded.getNameServer());
        assertTrue(forwarded.getResponse().isEmpty());
    }

    DefaultDnsResponse answer(byte[] query) throws Exception {
        // handleDnsQueryLocally returns a serialized DnsHandleResult, and the response bytes
        // inside it are parsed as a DNS message.
        DnsHandleResult result = DnsHandleResult.parseFrom(service.handleDnsQueryLocally(query));
        return DnsUtils.parseResponse(result.getResponse().toByteArray());
    }

    static String firstAddress(DefaultDnsResponse response) {
        // Reads the first answer's data as a 4-byte IPv4 address; getInt at readerIndex leaves the
        // buffer's index unmoved.
        ByteBuf content = ((DnsRawRecord) response.recordAt(DnsSection.ANSWER, 0)).content();
        return IpUtils.intToIp(content.getInt(content.readerIndex()));
    }

    @Test
    public void rewritesResolvedAnswersToOneFakeIp() throws Exception {
        start();
        int first = IpUtils.ipToInt("93.184.216.34");
        DefaultDnsResponse rewritten = DnsUtils.parseResponse(service.handleDnsResponseLocally(
                DnsPackets.response("cdn.example.com", first, first + 1, first + 2, first + 3)));
        // The rewritten response keeps a single answer, a fake address, while the first real
        // address is recorded in ipDomainMap for the same domain.
        assertEquals(1, rewritten.count(DnsSection.ANSWER));
        String fake = firstAddress(rewritten);
        assertEquals("cdn.example.com", service.getDomainForIp(IpUtils.ipToInt(fake)));
        assertEquals("cdn.example.com", service.ipDomainMap.getDomain(first));

        // a direct destination keeps its real answer
        assertEquals(0, service.handleDnsResponseLocally(
                DnsPackets.response("intranet.test", IpUtils.ipToInt("10.0.0.5"))).length);
    }

    @Test
    public void carriesAndLogsRedirectedConnections() throws Exception {
        start();
        try (ServerSocket echo = echoOnce()) {
            // A connection under the test's own uid is carried to the echo server, and its byte
            // comes back. Uid 10999 is com.example.app, which the PROCESS-NAME rule rejects, so
            // that connection is closed and read returns -1.
            assertEquals('x', connect(Process.myUid(), echo.getLocalPort()));
            shadowOf(app.getPackageManager()).setPackagesForUid(10999, "com.example.app");
            assertEquals(-1, connect(10999, echo.getLocalPort()));
        }
        // Both connections, the carried one and the rejected one, end up as records; they may be
        // written later, hence the wait.
        await(() -> AppDatabase.getInstance().query("SELECT policy FROM records", null).getCount() == 2);
    }

    /** A local server that echoes one byte of its first connection. */
    static ServerSocket echoOnce() throws Exception {
        // Bound to loopback on a free port with backlog 5. The thread accepts only one connection,
        // and closing the returned socket ends a thread still waiting in accept.
        ServerSocket echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = echo.accept()) {
                s.getOutputStream().write(s.getInputStream().read());
            } catch (Exception ignored) {
                // test ends
            }
        }).start();
        return echo;
    }

    /**
     * Does what the tun engine would: binds first so the local port is known, saves the uid,
     * source and destination through saveConnectionInfo, and then connects to the redirector so
     * that it can find this socket's destination. Returns the first byte read back, or -1 when the
     * redirector closes without data.
     */
    int connect(int uid, int destPort) throws Exception {
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress("127.0.0.1", 0));
            int loopback = IpUtils.ipToInt("127.0.0.1");
            service.saveConnectionInfo(uid, loopback, socket.getLocalPort(), loopback, destPort);
            socket.connect(new InetSocketAddress("127.0.0.1", service.getRedirectorPort()));
            socket.getOutputStream().write('x');
            InputStream in = socket.getInputStream();
            return in.read();
        }
    }

    @Test
    public void followsGroupChoicesTrafficAndNetworkChanges() throws Exception {
        start();
        int port = service.getRedirectorPort();
        // The group choice of Socks is broadcast; the service applies it to its profile, and its
        // redirector then listens on a new port.
        ProxyStateListener.notifyProxyGroupChanged("Home", "Proxy", "Socks", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Socks", service.profile.proxyGroups.get("Proxy").getSelected());
        assertNotEquals(port, service.getRedirectorPort());

        // Traffic numbers are broadcast and shown in the foreground notification's text. Only the
        // first two, 2048 and 4096, appear there, formatted as file sizes.
        ProxyStateListener.notifyTrafficUpdate(2048, 4096, 10, 20);
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(com.ixtetro.core.notification.NotificationIds.notification_id);
        assertEquals(app.getString(R.string.vpn_notification_speed, android.text.format.Formatter.formatFileSize(app, 2048),
                android.text.format.Formatter.formatFileSize(app, 4096)), shown.extras.getCharSequence(Notification.EXTRA_TEXT));

        // a new default network reloads the stored profile (here with another stored choice)
        Profile stored = ProfileManager.getInstance().getCurrentProfile();
        // Changes the choice only in the stored profile; after the reload the service's group
        // shows Web.
        stored.proxyGroups.get("Proxy").select("Home", 0, true, false);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Calls onAvailable on the first registered network callback, as if a new default network
        // had appeared.
        connectivity.getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        await(() -> service.profile != stored && "Web".equals(service.profile.proxyGroups.get("Proxy").getSelected()));
        // The reload shows this toast, which setUp turned on.
        assertEquals("Profile Home reloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopsOnRequestAndOnRevoke() throws Exception {
        start();
        Thread engine = service.vpnThread;
        // The stop request is broadcast; the service stops itself, and its engine thread ends.
        ProxyStateListener.requestStop();
        await(() -> shadowOf(service).isStoppedBySelf());
        engine.join(1000);
        assertFalse(engine.isAlive());
        // In Robolectric stopSelf only marks the service as stopped, so destroy runs its teardown
        // before the second start.
        controller.destroy();

        events.clear();
        start();
        // Calls the revoke callback directly; the service stops itself and shows a toast, which
        // appears once the main looper is idled.
        service.onRevoke();
        await(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Surfboard replaced by other vpn", ShadowToast.getTextOfLatestToast());
    }
}
