/*
 * Runs an Android VPN service that routes every IPv4 destination of the apps not on the bypass
 * list into a tun device, and hands that device's descriptor to a native engine. onStartCommand
 * builds the tunnel from the current profile, starts helper servers and child processes for
 * Shadowsocks and Vmess proxies, and starts an engine thread that blocks in jni_run. The native
 * engine calls back into the @Keep methods to pick an outbound for UDP flows, to answer or
 * redirect DNS queries, to rewrite DNS answers into fake IPs, and to add to the traffic counters.
 * matchRoute, mapResolvedAddress and lookupDomainLocally walk the same profile rules and share
 * fakeIpMapper and ipDomainMap, so a domain given a fake IP at DNS time can be matched by domain
 * when a packet to that IP arrives. A broadcast receiver reacts to connection, group and mode
 * changes, and onDestroy tears all of this down in a fixed order.
 */
package com.ixtetro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.PatternsCompat;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.ixtetro.core.ConnectionRecord;
import com.ixtetro.core.FakeIpMapper;
import com.ixtetro.core.IpDomainMap;
import com.ixtetro.core.LocalServer;
import com.ixtetro.core.MonitorThread;
import com.ixtetro.core.ProfileReloadTask;
import com.ixtetro.core.TrafficCounter;
import com.ixtetro.core.TrafficMonitor;
import com.ixtetro.core.UdpRelay;
import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.core.common.IpUtils;
import com.ixtetro.core.event.ProxyStateListener;
import com.ixtetro.core.manager.ProfileManager;
import com.ixtetro.core.network.redirect.Redirector;
import com.ixtetro.core.notification.NotificationIds;
import com.ixtetro.core.profile.ConnectionInfo;
import com.ixtetro.core.profile.DnsHandleResult;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.core.profile.RouteResult;
import com.ixtetro.core.profile.UdpProxyInfo;
import com.ixtetro.core.profile.group.ProxyGroup;
import com.ixtetro.core.profile.host.HostAddressRule;
import com.ixtetro.core.profile.host.HostRule;
import com.ixtetro.core.profile.host.HostServerRule;
import com.ixtetro.core.profile.proxy.DirectProxy;
import com.ixtetro.core.profile.proxy.HttpProxy;
import com.ixtetro.core.profile.proxy.Proxy;
import com.ixtetro.core.profile.proxy.RejectProxy;
import com.ixtetro.core.profile.proxy.ShadowsocksProxy;
import com.ixtetro.core.profile.proxy.Socks5Proxy;
import com.ixtetro.core.profile.proxy.VmessProxy;
import com.ixtetro.core.profile.rule.AppRule;
import com.ixtetro.core.profile.rule.DomainRule;
import com.ixtetro.core.profile.rule.FinalRule;
import com.ixtetro.core.profile.rule.GeoIpRule;
import com.ixtetro.core.profile.rule.IpCidrRule;
import com.ixtetro.core.profile.rule.Rule;
import com.ixtetro.database.AppDatabase;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.AddressNotFoundException;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.ixtetro.log.AppHolder;
import com.ixtetro.utils.DnsUtils;
import com.google.common.io.ByteStreams;
import com.google.protobuf.ByteString;
import com.maxmind.db.CHMCache;
import com.maxmind.db.Reader;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.dns.DefaultDnsQuery;
import io.netty.handler.codec.dns.DefaultDnsResponse;
import io.netty.handler.codec.dns.DnsOpCode;
import io.netty.handler.codec.dns.DnsRawRecord;
import io.netty.handler.codec.dns.DnsRecord;
import io.netty.handler.codec.dns.DnsRecordType;
import io.netty.handler.codec.dns.DnsResponseCode;
import io.netty.handler.codec.dns.DnsSection;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import internal.main.vpn.TunnelState;

public class SurfboardVpnService extends VpnService {
    /**
     * Set to this service only at the end of a successful onStartCommand, and cleared in onDestroy
     * and onRevoke, so it is null whenever no tunnel is running.
     */
    public static SurfboardVpnService instance;
    public Profile profile;
    public SslContext localDnsConfig;
    public SslContext remoteDnsConfig;
    public NotificationManagerCompat notificationHelper;
    public Thread vpnThread = null;
    /**
     * Returned by jni_init in onCreate and passed to every later native call; jni_done receives it
     * in onDestroy.
     */
    public long nativeHandle = 0L;
    public NotificationCompat.Builder notification;
    public Redirector redirector = null;
    public UdpRelay udpRelay = null;
    public LocalServer localServer = null;
    /**
     * The ss-local and Vmess child processes. Each start destroys and replaces them, and onDestroy
     * destroys whichever are still set.
     */
    public Process ssProcess = null;
    public Process vmessProcess = null;
    public String heapDumpPath;
    /**
     * Read once in onCreate. When true, getUidQ returns -1 without asking the ConnectivityManager,
     * so flows are not attributed to an owning app.
     */
    public boolean uidWorkaround = false;
    public TrafficMonitor trafficMonitor;
    /**
     * Fake IPs handed out in DNS answers, each tied to a domain and a policy name. matchRoute,
     * getRestoredDomain and getUdpProxyInfo use it to turn a fake destination back into its
     * domain.
     */
    public FakeIpMapper fakeIpMapper = new FakeIpMapper();
    /**
     * Real addresses seen in upstream DNS answers, per domain. mapResolvedAddress fills it, and
     * the routing and UDP code read it to restore real IPs and to run GeoIP checks.
     */
    public IpDomainMap ipDomainMap = new IpDomainMap();
    /**
     * Keyed by the source port alone. saveConnectionInfo writes it and getDestPair reads it, so a
     * later flow on the same source port replaces the earlier entry.
     */
    public SparseArray<ConnectionInfo> connectionInfos = new SparseArray<>();
    public ParcelFileDescriptor tunDescriptor;
    public DatabaseReader geoIpReader;
    /**
     * Domains for which this app's own traffic still goes through the rules instead of the SELF
     * shortcut in matchRoute. Every onStartCommand appends the same four names again; the contains
     * check there gives the same result with duplicates.
     */
    public ArrayList<String> reservedDomains = new ArrayList<>();
    public List<ConnectionRecord> connections = new ArrayList<>();
    /**
     * "direct" makes most engine callbacks return their default, pass-through answer, "global"
     * sends traffic to the globalGroup selection, and any other value follows the profile rules.
     * The receiver updates it in onOutboundModeChanged.
     */
    public String outboundMode;
    /**
     * Started in onCreate and quit in onDestroy. Its looper runs the TrafficMonitor, so traffic
     * sampling stays off the main thread.
     */
    public HandlerThread handlerThread = new HandlerThread("TrafficMonitor");
    public ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * The last non-VPN network reported by the network callback. It stays null before the first
     * report, after that network is lost, and always below API 25 where no callback is registered.
     */
    public Network defaultNetwork = null;
    /**
     * Static hooks for the UI layer. onCreate asks them for the foreground notification builder,
     * and the receiver passes that same builder back to the update hooks before reposting it.
     */
    public static ServiceCallback callback = new ServiceCallback() {
        @Override
        public NotificationCompat.Builder getNotification(Context context) {
            return null;
        }

        @Override
        public void onTrafficUpdate(Context context, NotificationCompat.Builder notification, long uploadSpeed, long downloadSpeed, long uploadTotal, long downloadTotal) {

        }

        @Override
        public void onProfileChanged(Context context, NotificationCompat.Builder notification, Profile profile) {

        }

    };

    /**
     * Sets up the objects that live as long as the service: network tracking, the native handle,
     * the GeoIP reader, the DNS TLS contexts, the foreground notification and the traffic monitor.
     * The tunnel itself is only built later, in onStartCommand.
     */
    @SuppressLint("SSLCertificateSocketFactoryGetInsecure")
    @Override
    public void onCreate() {
        super.onCreate();
        heapDumpPath = new File(getExternalCacheDir(), "oom.hprof").getAbsolutePath();
        outboundMode = AppPrefs.getOutboundMode();
        // Registered before anything else and unregistered in onDestroy. State, mode and group
        // broadcasts reach this instance through vpnEventReceiver.
        registerReceiver(vpnEventReceiver, ProxyStateListener.INTENT_FILTER);
        // The callback is only registered on API 25 and above. Below that, defaultNetwork stays
        // null, resolveOnDefaultNetwork always throws, and the underlying network is never set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Reacts only when a different network becomes available. It marks that
                        // network as the one under the tunnel, optionally shows a toast, and
                        // reloads the profile if one is loaded.
                        if (!network.equals(defaultNetwork)) {
                            AppHolder.info("", "onAvailable() called with: network = [" + network + "]");
                            defaultNetwork = network;
                            setUnderlyingNetworks(new Network[] {network});
                            if (AppPrefs.isToastEnabled()) {
                                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                                if (networkInfo != null) {
                                    AppPrefs.showToast("Default network change to " + networkInfo.getTypeName());
                                }
                            }
                            if (profile != null) reloadProfile(SurfboardVpnService.this, false);
                        }
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        // A capability change on an untracked network is treated as a switch to
                        // it, but with no toast and no profile reload.
                        if (!network.equals(defaultNetwork)) {
                            AppHolder.info("", "onCapabilitiesChanged() called with: network = [" + network + "], capabilities = [" + networkCapabilities + "]");
                            defaultNetwork = network;
                            setUnderlyingNetworks(new Network[] {network});
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        // Only the loss of the tracked network clears it. Passing null to
                        // setUnderlyingNetworks hands the choice back to the system default
                        // network.
                        if (network.equals(defaultNetwork)) {
                            AppHolder.info("", "onLost() called with: network = [" + network + "]");
                            defaultNetwork = null;
                            setUnderlyingNetworks(null);
                        }
                    }
                };
                // Removing TRANSPORT_VPN keeps VPN networks, this one included, out of the
                // callbacks, so defaultNetwork is always a physical network with unrestricted
                // internet access.
                connectivityManager.requestNetwork(new NetworkRequest.Builder().removeTransportType(NetworkCapabilities.TRANSPORT_VPN).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).build(), networkCallback);
            }
        }
        // The native side receives the SDK level, and the handle it returns is kept for all later
        // jni_ calls.
        nativeHandle = jni_init(Build.VERSION.SDK_INT);
        try {
            // The country database is read from assets fully into memory, with a concurrent cache
            // in front of it. If opening it fails, geoIpReader stays null, getCountryCode always
            // returns null, and no GeoIpRule can match.
            this.geoIpReader = new DatabaseReader.Builder(this.getAssets().open("GeoLite2-Country.mmdb")).withCache(new CHMCache()).fileMode(Reader.FileMode.MEMORY).build();
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        Context context = this.getApplicationContext();
        try {
            ArrayList<String> dnsaddrs = new ArrayList<>();
            // Protocol names come from a resource array that needs at least four entries. Entry 0
            // is added only on Android Q and above, and entries 1 to 3 are always added.
            String[] tlsProtocols = getResources().getStringArray(R.array.dns_tls_protocols);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dnsaddrs.add(tlsProtocols[0]);
            }
            dnsaddrs.add(tlsProtocols[1]);
            dnsaddrs.add(tlsProtocols[2]);
            dnsaddrs.add(tlsProtocols[3]);
            // The two contexts share protocols, session settings and key store type. Passing null
            // ciphers with IdentityCipherSuiteFilter keeps the provider's default cipher list.
            // They differ only in that remoteDnsConfig gets an explicit trust manager.
            this.localDnsConfig = SslContextBuilder.forClient().ciphers(null, IdentityCipherSuiteFilter.INSTANCE).protocols(dnsaddrs.toArray(new String[0])).sessionCacheSize(0).sessionTimeout(0).keyStoreType(KeyStore.getDefaultType()).build();
            this.remoteDnsConfig = SslContextBuilder.forClient().trustManager(InsecureTrustManagerFactory.INSTANCE).ciphers(null, IdentityCipherSuiteFilter.INSTANCE).protocols(dnsaddrs.toArray(new String[0])).sessionCacheSize(0).sessionTimeout(0).keyStoreType(KeyStore.getDefaultType()).build();
        } catch (SSLException e) {
            e.printStackTrace();
        }
        notificationHelper = NotificationManagerCompat.from(context);
        if (callback != null) {
            notification = callback.getNotification(context);
            // startForeground runs inside onCreate, so the service is in the foreground soon after
            // startVpnService calls startForegroundService.
            startForeground(NotificationIds.notification_id, notification.build());
        }
        // The thread must be started before getLooper, because getLooper returns null for a thread
        // that has not started.
        handlerThread.start();
        trafficMonitor = new TrafficMonitor(handlerThread.getLooper());
        uidWorkaround = AppPrefs.getPreferences().getBoolean("uid_workaround", false);
    }

    @Override
    public void onDestroy() {
        // Teardown order matters: instance is cleared first so native callbacks stop finding the
        // service, helpers and processes stop before the tunnel state is published as stopped, and
        // jni_done runs before the tun descriptor is closed.
        AppHolder.info("", "onDestroy");
        SurfboardVpnService.instance = null;
        if (this.geoIpReader != null) {
            try {
                this.geoIpReader.close();
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            this.geoIpReader = null;
        }
        // The same version check as in onCreate, plus a null check, so unregisterNetworkCallback
        // only runs for a callback that was registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && networkCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = null;
        }
        this.unregisterReceiver(vpnEventReceiver);
        // the servers and processes started for the tunnel end with it
        closeLocalServer();
        closeUdpRelay();
        if (redirector != null) redirector.stopServer();
        if (ssProcess != null) ssProcess.destroy();
        if (vmessProcess != null) vmessProcess.destroy();
        // Publishes the stopped state both through the shared TunnelState holder and as a
        // broadcast.
        TunnelState.INSTANCE.getState().setValue(false);
        ProxyStateListener.notifyStopped();
        // The counters are static and outlive the service, so they are zeroed here to start the
        // next session from zero.
        TrafficCounter.globalTx = 0L;
        TrafficCounter.globalRx = 0L;
        TrafficCounter.proxyTx = 0L;
        TrafficCounter.proxyRx = 0L;
        // Setting running to false and removing any pending post stops the periodic traffic
        // updates that onVpnConnected started.
        TrafficMonitor monitor = this.trafficMonitor;
        monitor.running = false;
        monitor.handler.removeCallbacks(monitor);
        try {
            stopForeground(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        jni_done(nativeHandle);
        try {
            if (tunDescriptor != null) tunDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        handlerThread.quit();
        super.onDestroy();
    }

    /**
     * Called when the system takes the VPN away, for example when another VPN app starts. The
     * toast is posted to the main looper, and the same MonitorThread used by onStartStopVpn is
     * started.
     */
    @Override
    public void onRevoke() {
        SurfboardVpnService.instance = null;
        new Handler(Looper.getMainLooper()).post(() -> AppPrefs.showToast("Surfboard replaced by other vpn"));
        AppHolder.info("", "onRevoke");
        startMonitorThread(SurfboardVpnService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The profile is read again on every start, so a restart picks up the current selection.
        profile = ProfileManager.getInstance().getCurrentProfile();
        if (profile == null) {
            AppHolder.error("", "parse profile failed");
            this.stopSelf();
            return START_NOT_STICKY;
        }
        reservedDomains.add("firebaseremoteconfig.googleapis.com");
        reservedDomains.add("mobilecrashreporting.googleapis.com");
        reservedDomains.add("e.crashlytics.com");
        reservedDomains.add("data.flurry.com");
        // Clears stored connection records on a separate thread. The start does not wait for it.
        new Thread() {
            @Override
            public void run() {
                super.run();
                AppDatabase.getInstance().recordDao().deleteAll();
            }
        }.start();
        // One /32 address and the default IPv4 route send all IPv4 traffic into the tunnel. The
        // MTU comes from the native engine, which is also handed to ss-local below.
        Builder builder = new Builder()
                .setSession("Surfboard")
                .addAddress(getString(R.string.vpn_address), 32)
                .addRoute("0.0.0.0", 0)
                .setMtu(jni_get_mtu());
        builder.allowFamily(OsConstants.AF_INET);
        // Traffic of bypassed apps never enters the tunnel. A package that is not installed is
        // only logged and skipped, and the others are still excluded.
        for (String packageName : (Iterable<String>) AppPrefs.getBypassApps()) {
            try {
                builder.addDisallowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // "system" is a keyword, not an address, so it is not passed to addDnsServer. Any other
        // malformed entry throws IllegalArgumentException and aborts the whole start.
        try {
            for (String dns : profile.dnsServers) {
                if (!dns.equals("system")) {
                    builder.addDnsServer(dns);
                }
            }
            for (String dns : profile.extraDnsServers) {
                builder.addDnsServer(dns);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            AppHolder.error("", "Illegal DNS Address");
            this.stopSelf();
            return START_NOT_STICKY;
        }

        // Uses the network last reported by the callback, if there is one; otherwise the callbacks
        // set it later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (defaultNetwork != null) {
                builder.setUnderlyingNetworks(new Network[] {defaultNetwork});
            }
        }
        // The platform treats a VPN as metered unless told otherwise, which would hide the
        // metering state of the underlying network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }
        // One ss-local process serves every Shadowsocks proxy, so a plugin on any one of them
        // turns on the plugin for all of them.
        boolean pluginFlag = false;
        ArrayList<VmessProxy> vmess = new ArrayList<>();

        ArrayList<ShadowsocksProxy> ss = new ArrayList<>();
        Iterator iterator = this.profile.proxies.iterator();
        while (iterator.hasNext()) {
            Proxy o = (Proxy) iterator.next();
            if (o instanceof ShadowsocksProxy) {
                ShadowsocksProxy ss1 = (ShadowsocksProxy) o;
                ss.add(ss1);
                if (!TextUtils.isEmpty(ss1.plugin)) {
                    pluginFlag = true;
                }
            }

            if (o instanceof VmessProxy) {
                vmess.add((VmessProxy) o);
            }
        }

        // Either kind of proxy needs the UDP relay. An existing relay is shut down before its
        // replacement starts.
        if (!ss.isEmpty() || !vmess.isEmpty()) {
            closeUdpRelay();
            this.udpRelay = new UdpRelay(this);
            this.udpRelay.start();
        }

        // Shadowsocks proxies also need the LocalServer and the ss-local process. Both are
        // replaced, not reused, on a repeated start.
        if (!ss.isEmpty()) {
            closeLocalServer();
            this.localServer = new LocalServer(this);
            this.localServer.start();

            try {
                if (this.ssProcess != null) {
                    this.ssProcess.destroy();
                    this.ssProcess = null;
                }

                String bin1 = this.getApplicationInfo().nativeLibraryDir;
                String local = (new File(bin1, "libss-local.so")).getAbsolutePath();
                String plugin = (new File(bin1, "libobfs-local.so")).getAbsolutePath();
                // bind to port 0 to obtain a free local port
                ServerSocket b = new ServerSocket(0, 1024, InetAddress.getByName(""));
                int p = b.getLocalPort();
                // The probe socket is closed right away so that ss-local can bind the port itself.
                b.close();

                // Every Shadowsocks proxy gets the same local port. getUdpProxyInfo later reports
                // it as proxyPort.
                for (iterator = ss.iterator(); iterator.hasNext(); ((ShadowsocksProxy) iterator.next()).localPort = p) ;

                // The option array needs at least eight entries. When no plugin is used, the
                // plugin switch and path are passed as empty arguments, so the other arguments
                // keep their positions. The MTU, the free port and the literal 600 fill their own
                // slots.
                String[] o = getResources().getStringArray(R.array.ss_local_options);
                this.ssProcess = (new ProcessBuilder(new String[] {local, o[0], o[1], o[2], pluginFlag ? "--plugin" : "", pluginFlag ? plugin : "", o[3], String.valueOf(jni_get_mtu()), o[4], o[5], o[6], String.valueOf(p), o[7], "600"})).directory(this.getNoBackupFilesDir()).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!vmess.isEmpty()) {
            try {
                File noBackupFilesDir = this.getNoBackupFilesDir();
                String nativeLibraryDir = this.getApplicationInfo().nativeLibraryDir;
                String vmessProcessPath = (new File(nativeLibraryDir, "libvmess.so")).getAbsolutePath();
                // A template whose empty inbounds, outbounds and routing rules are filled in once
                // per Vmess proxy, so a single process serves all of them.
                JSONObject vmessConfig = new JSONObject("{\"log\":{\"loglevel\":\"warning\"},\"inbounds\":[],\"outbounds\":[],\"policy\":{\"levels\":{\"0\":{\"bufferSize\":4096,\"connIdle\":300,\"downlinkOnly\":0,\"handshake\":4,\"uplinkOnly\":0}}},\"routing\":{\"domainStrategy\":\"AsIs\",\"rules\":[]}}");

                Iterator<VmessProxy> vmessIterator = vmess.iterator();
                while (vmessIterator.hasNext()) {
                    VmessProxy next = vmessIterator.next();
                    // Each proxy gets its own free port for its inbound. With two proxies, for
                    // example, the config ends up with two inbounds, two outbounds and two rules,
                    // in list order.
                    ServerSocket b = new ServerSocket(0, 1024, InetAddress.getByName(""));
                    int p = b.getLocalPort();
                    b.close();
                    vmessConfig.getJSONArray("inbounds").put(next.buildInbound(p));
                    vmessConfig.getJSONArray("outbounds").put(next.buildOutbound());
                    vmessConfig.getJSONObject("routing").getJSONArray("rules").put(next.buildRoutingRule());
                }

                File configFile = new File(noBackupFilesDir, "config.json");
                // A failed delete is only logged. FileOutputStream overwrites the file anyway.
                if (configFile.exists() && !configFile.delete()) {
                    AppHolder.error("", "delete vmess config failed");
                }

                try (FileOutputStream configOut = new FileOutputStream(configFile)) {
                    ByteStreams.copy(new ByteArrayInputStream(vmessConfig.toString().getBytes()), configOut);
                }
                if (vmessProcess != null) {
                    this.vmessProcess.destroy();
                    this.vmessProcess = null;
                }
                this.vmessProcess = new ProcessBuilder(new String[] {vmessProcessPath, "--config", configFile.getAbsolutePath()}).directory(noBackupFilesDir).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The old descriptor is kept until establish succeeds, so a failed restart leaves the
        // running tunnel in place. establish returns null when the app has not been granted VPN
        // permission, which is checked after the old tunnel is handled.
        ParcelFileDescriptor previous = this.tunDescriptor;
        try {
            this.tunDescriptor = builder.establish();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            this.stopSelf();
            return START_NOT_STICKY;
        }

        if (previous != null) {
            // A start while the tunnel runs replaces it: the engine stops on the old tunnel, which is
            // closed, and starts below on the new one.
            Thread engine = this.vpnThread;
            if (engine != null) {
                // jni_stop makes the engine leave jni_run, and join waits for that. The thread
                // clears vpnThread itself before it ends, so the check further down sees null and
                // starts a new engine on the new descriptor.
                this.jni_stop(this.nativeHandle);
                try {
                    engine.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                previous.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // establish returned null. If there was a previous tunnel, it has already been stopped and
        // closed above.
        if (this.tunDescriptor == null) {
            AppHolder.error("", "");
            this.stopSelf();
            return START_NOT_STICKY;
        }

        // A new Redirector is created on every start, and the previous one is stopped first.
        if (this.redirector != null) {
            this.redirector.stopServer();
            this.redirector = null;
        }

        this.redirector = new Redirector(this);
        this.redirector.startServer();
        // The engine is started only when no engine thread is alive. The thread reads
        // tunDescriptor when it runs, so it uses the descriptor that was just established.
        if (this.vpnThread == null) {
            this.jni_start(this.nativeHandle, 6);
            this.vpnThread = new Thread() {
                @Override
                public void run() {
                    SurfboardVpnService.this.jni_run(SurfboardVpnService.this.nativeHandle, SurfboardVpnService.this.tunDescriptor.getFd());
                    SurfboardVpnService.this.vpnThread = null;
                }
            };
            this.vpnThread.start();
            IpUtils.initialize();
        }

        // Published last, so native callbacks that look up the service only see it after the
        // tunnel, helpers and engine are all in place.
        SurfboardVpnService.instance = this;
        return START_REDELIVER_INTENT;
    }

    @Keep
    private void nativeExit(String stage) {
        try {
            AppHolder.info("", "nativeExit reason: " + stage);
            this.stopSelf();
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the engine once it runs. It only broadcasts the started state; onVpnConnected in
     * the receiver does the follow-up work.
     */
    @Keep
    private void vpnStarted() {
        try {
            ProxyStateListener.notifyStarted();
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lifecycle of the native handle: jni_init in onCreate, jni_start and then a blocking jni_run
     * on the engine thread in onStartCommand, jni_stop to make jni_run return when the tunnel is
     * replaced, and jni_done in onDestroy.
     */
    public final native void jni_done(long handle);

    public final native int jni_get_mtu();

    public final native long jni_init(int sdkVersion);

    public final native void jni_run(long handle, int fd);

    public final native void jni_start(long handle, int option);

    public final native void jni_stop(long handle);

    /**
     * Returns the owning uid of a flow through getConnectionOwnerUid on Android Q and above, or -1
     * when uidWorkaround is set, the service is unavailable, or the value is not one of the two
     * accepted ones. Only the ipFamily argument is checked and passed on as the protocol; the
     * protocol argument is not used.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    @Keep
    private int getUidQ(int protocol, int ipFamily, String srcIp, int srcPort, String dstIp, int dstPort) {
        try {
            if (uidWorkaround) return -1;
            // only TCP (6) and UDP (17) are supported
            if (ipFamily == 6 || ipFamily == 17) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return -1;
                }
                return cm.getConnectionOwnerUid(ipFamily, new InetSocketAddress(srcIp, srcPort),
                        new
                        InetSocketAddress(dstIp, dstPort));
            } else {
                return -1;
            }
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Real DNS records are checked first and fake-IP entries second; null means the address was
     * never seen in a DNS answer.
     */
    public String getDomainForIp(int ip) {
        String domain = ipDomainMap.getDomain(ip);
        if (domain == null) {
            FakeIpMapper.Entry r = fakeIpMapper.lookup(ip);
            if (r != null) domain = r.domain;
        }
        return domain;
    }

    /**
     * In direct mode the answer is 0. Otherwise the uid is looked up in the profile's dnsPorts
     * map, and 0 is returned when no profile is loaded.
     */
    @Keep
    private int getDnsPort(int uid) {
        if ("direct".equals(outboundMode)) return 0;
        try {
            if (this.profile != null) {
                return profile.dnsPorts.map.get(uid);
            } else return 0;
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * An empty string means no fake mapping exists. Direct mode always returns empty, so every
     * destination is treated as a real address.
     */
    @Keep
    private String getRestoredDomain(int destIp) {
        if ("direct".equals(outboundMode)) return "";
        try {
            FakeIpMapper.Entry e = this.fakeIpMapper.lookup(destIp);
            return e != null ? e.domain : "";
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Compares against two literal addresses, not against Profile.SYSTEM_DNS_PLACEHOLDERS.
     */
    @Keep
    private boolean isSystemDnsPlaceholder(int destIp) {
        try {
            String destIpString = IpUtils.intToIp(destIp);
            switch (destIpString) {
                case "192.18.0.3":
                case "192.18.0.4":
                    return true;
            }
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Decides how the engine handles a new UDP flow and returns a serialized UdpProxyInfo. The
     * defaults set first (type direct, empty host, zero ports, empty password) are the
     * pass-through answer used in direct mode, after OutOfMemoryError, and by UDP-capable proxies
     * that need no extra data.
     */
    @Keep
    public byte[] getUdpProxyInfo(int protocol, int uid, int srcIp, int srcPort, int destIp, int
            destPort) {
        UdpProxyInfo.Builder builder = UdpProxyInfo.newBuilder();
        builder.setType("direct");
        builder.setHost("");
        builder.setPort(0);
        builder.setPassword("");
        builder.setProxyPort(0);
        if ("direct".equals(outboundMode)) return builder.build().toByteArray();
        try {
            // A false result from protect(uid) turns the flow into a reject.
            if (!this.protect(uid)) {
                AppHolder.error("", "protect failed");
                builder.setType("reject");
                return builder.build().toByteArray();
            }
            String packageName = this.getPackageNameForUid(protocol);
            // Protocol 1 is passed to matchRoute, which enables its dnsPorts comparison for this
            // UDP flow.
            RouteResult e = this.matchRoute(1, packageName, destIp, destPort);
            Proxy o = e.proxy;
            String ruleSnapshot = e.rule;
            String destIpString = IpUtils.intToIp(destIp);
            String srcIpString = IpUtils.intToIp(srcIp);
            String domain = this.getDomainForIp(destIp);
            String destLogLiteral = domain != null ? destIpString + "(" + domain + ")" :
                    destIpString;
            if (o instanceof DirectProxy) {
                // Traffic to a system DNS placeholder is logged with the real system resolver it
                // stands for.
                String message = ruleSnapshot + ": [" + packageName + "] UDP new packet from " + srcIpString + ":" + srcPort + " -> " + (destIpString.equals(Profile.SYSTEM_DNS_PLACEHOLDERS[0]) || destIpString.equals(Profile.SYSTEM_DNS_PLACEHOLDERS[1]) ? getSystemDns(destIp) : destLogLiteral) + ":" + destPort + " direct";
                // A fake destination with a recorded real address is rewritten to that address and
                // port, so the direct packet reaches the real server. If no real address is
                // recorded, the fake destination is left as it is.
                if (domain != null && this.fakeIpMapper.isFakeIp(destIp)) {
                    Integer resolvedIp = this.ipDomainMap.getIp(domain);
                    if (resolvedIp != null) {
                        String realIpString = IpUtils.intToIp(resolvedIp.intValue());
                        builder.setAddress(realIpString);
                        builder.setPort(destPort);
                        message = message + " (restore to ip: " + realIpString + ")";
                    }
                }
                AppHolder.info("", message);
                return builder.build().toByteArray();
            }
            // True for every proxy except HTTP, SOCKS5, and Shadowsocks without udpRelay. Those
            // three cannot carry UDP and are handled after this block.
            if ((!(o instanceof ShadowsocksProxy) || ((ShadowsocksProxy) o).udpRelay) && !(o instanceof HttpProxy)
                    && !(o instanceof Socks5Proxy)) {
                if (o instanceof RejectProxy) {
                    Log.i("", ruleSnapshot + ": [" + packageName + "] UDP new packet from " + srcIpString + ":" + srcPort + " -> " + destLogLiteral + ":" + destPort + " rejected");
                    builder.setType("reject");
                    return builder.build().toByteArray();
                }
                if (o instanceof ShadowsocksProxy) {
                    AppHolder.info("", ruleSnapshot + ": [" + packageName + "] UDP new packet from " + srcIpString + ":" + srcPort + " -> " + destLogLiteral + ":" + destPort + " redirect to custom proxy: " + o.name);
                    builder.setType("ss");
                    // The password field carries the Base64 of the proxy name, which identifies
                    // the proxy. proxyPort is the shared ss-local port assigned in onStartCommand.
                    String encPassword = Base64.encodeToString(o.name.getBytes(), Base64.NO_WRAP);
                    builder.setPassword(encPassword);
                    builder.setProxyPort(((ShadowsocksProxy) o).localPort);
                    return builder.build().toByteArray();
                }
                // Any other UDP-capable proxy, such as Vmess, leaves the default direct type in
                // place.
                return builder.build().toByteArray();
            }
            // the proxy cannot relay UDP: restore the real address of a fake ip or reject
            if (domain != null && this.fakeIpMapper.isFakeIp(destIp)) {
                // The real address comes from the DNS record first, and from a fresh lookup on the
                // physical network second. If the lookup fails, no address is set, the flow stays
                // type direct without a rewrite, and the log says "unknown ip".
                Integer integer = ipDomainMap.getIp(domain);
                String resolvedIp;
                if (integer != null) {
                    resolvedIp = IpUtils.intToIp(integer.intValue());
                    builder.setAddress(resolvedIp);
                    builder.setPort(destPort);
                } else {
                    try {
                        resolvedIp = this.resolveOnDefaultNetwork(domain).getHostAddress();
                        builder.setAddress(resolvedIp);
                        builder.setPort(destPort);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        resolvedIp = "unknown ip";
                    }
                }
                AppHolder.info("", ruleSnapshot + ": [" + packageName + "] UDP new packet from " + srcIpString + ":" + srcPort + " -> " + destLogLiteral + ":" + destPort + " direct(" + o.name + " not support redirect udp traffic, restore to ip: " + resolvedIp + ")");
            } else {
                AppHolder.info("", ruleSnapshot + ": [" + packageName + "] UDP new packet from " + srcIpString + ":" + srcPort + " -> " + destLogLiteral + ":" + destPort + " direct(rejected because " + o.name + " not support redirect udp traffic)");
                builder.setType("reject");
            }
            return builder.build().toByteArray();
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.build().toByteArray();
    }

    @Keep
    public void saveConnectionInfo(int protocol, int srcIp, int srcPort, int destIp, int destPort) {
        try {
            InetSocketAddress src = new InetSocketAddress(InetAddress.getByName(IpUtils.intToIp(srcIp)), srcPort);
            InetSocketAddress dst = new InetSocketAddress(InetAddress.getByName(IpUtils.intToIp(destIp)), destPort);
            String packageName = getPackageNameForUid(protocol);
            connectionInfos.put(srcPort, new ConnectionInfo(src, dst, packageName));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Keep
    public int[] getDestPair(int srcPort) {
        try {
            ConnectionInfo r = connectionInfos.get(srcPort);
            if (r == null) return new int[0];

            try {
                return new int[] {IpUtils.addressToInt(r.source.getAddress()), r.source.getPort(), IpUtils.addressToInt(r.destination.getAddress()), r.destination.getPort()};
            } catch (IOException e) {
                e.printStackTrace();
                return new int[0];
            }
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new int[0];
    }

    @Keep
    public int getRedirectorPort() {
        try {
            return this.redirector != null ? redirector.port : -1;
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Keep
    public String getSystemDns(int destIp) {
        try {
            String destIpString = IpUtils.intToIp(destIp);
            return resolveSystemDns(destIpString);
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    @Keep
    public void globalTrafficRecord(int tx, int rx) {
        try {
            TrafficCounter.globalTx += (long) tx;
            TrafficCounter.globalRx += (long) rx;
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Keep
    public void proxyTrafficRecord(int tx, int rx) {
        try {
            TrafficCounter.proxyTx += (long) tx;
            TrafficCounter.proxyRx += (long) rx;
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a DnsHandleResult with either a ready response (answered locally), a nameServer to
     * send the query to, or neither (forward as usual). The first AAAA question, or the first A
     * question that lookupDomainLocally can answer, ends the scan; PTR questions are only logged.
     * The parsed query is released on every path after parsing.
     */
    @Keep
    public byte[] handleDnsQueryLocally(byte[] data) {
        DnsHandleResult.Builder result = DnsHandleResult.newBuilder();
        result.setNameServer("");
        result.setResponse(ByteString.EMPTY);
        if ("direct".equals(outboundMode)) return result.build().toByteArray();
        try {
            DefaultDnsQuery query = DnsUtils.parseQuery(data);
            if (query == null) {
                return result.build().toByteArray();
            }
            if (query.opCode() == DnsOpCode.QUERY) {
                for (int i = 0; i < query.count(DnsSection.QUESTION); ++i) {
                    DnsRecord question = query.recordAt(DnsSection.QUESTION, i);
                    if (question.type() == DnsRecordType.PTR) {
                        AppHolder.info("", "DNS: ptr query [" + question.name() + "]");
                    } else {
                        if (question.type() == DnsRecordType.AAAA) {
                            AppHolder.info("",
                                    "block IPV6 dns query [" + question.name() + "]");
                            // Blocks IPv6 lookups: the response is built from the query itself
                            // through DnsUtils.encodeQuery, instead of coming from a real answer.
                            byte[] response = DnsUtils.encodeQuery(query);
                            result.setResponse(ByteString.copyFrom(response, 0, response.length));
                            query.release();
                            return result.build().toByteArray();
                        }

                        if (question.type() == DnsRecordType.A) {
                            String queryDomainResult = lookupDomainLocally(question.name());
                            if (!TextUtils.isEmpty(queryDomainResult)) {
                                byte[] response = DnsUtils.buildAnswer(query, question, queryDomainResult);
                                result.setResponse(ByteString.copyFrom(response, 0, response.length));
                                query.release();
                                return result.build().toByteArray();
                            }
                        }
                    }
                }
            }
            // No question was answered here, so the result can at most name a HostServerRule
            // server, or an empty string for the usual path.
            String dnsName = getDnsRedirectTarget(query);

            result.setNameServer(dnsName);
            query.release();
            return result.build().toByteArray();
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.build().toByteArray();
    }

    @Keep
    public byte[] handleDnsResponseLocally(byte[] data) {
        if ("direct".equals(outboundMode)) return new byte[0];

        try {
            DefaultDnsResponse content = DnsUtils.parseResponse(data);
            if (content == null) {
                return new byte[0];
            } else if (content.opCode() == DnsOpCode.QUERY && content.code() == DnsResponseCode.NOERROR) {
                String hostname = null;

                for (int i = 0; i < content.count(DnsSection.ANSWER); ++i) {
                    DnsRecord ans = content.recordAt(DnsSection.ANSWER, i);
                    // Later answer records can carry CNAME target names, so only the first
                    // record's name is used as the hostname for the rule checks.
                    if (i == 0) {
                        hostname = ans.name();
                    }

                    if (ans.type() == DnsRecordType.A && ans instanceof DnsRawRecord) {
                        ByteBuf byteBuf = ((DnsRawRecord) ans).content();
                        int length = byteBuf.readableBytes();
                        byte[] bytes = new byte[length];
                        byteBuf.getBytes(byteBuf.readerIndex(), bytes);
                        String fakeIp = null;
                        switch (length) {

                            case 4:
                                // Packs the four bytes big-endian into one int. Each mask drops
                                // the sign bits of Java's signed bytes: a byte 0xC6 is -58, and
                                // without & 0xff00 its shift by 8 would set every high bit.
                                fakeIp = IpUtils.intToIp(bytes[3] & 255 | bytes[2] << 8 & '\uff00' | bytes[1] << 16 & 16711680 | bytes[0] << 24 & -16777216);
                                break;
                        }

                        if (fakeIp != null && hostname != null) {
                            // Every A record is also stored in ipDomainMap by this call, even when
                            // it returns null and the real answer is kept.
                            fakeIp = this.mapResolvedAddress(hostname, fakeIp);
                            if (fakeIp != null) {
                                byte[] response = DnsUtils.buildAnswer(content, ans, fakeIp);
                                content.release();
                                return response;
                            }
                        }
                    }
                }

                content.release();
                return new byte[0];
            } else {
                content.release();
                return new byte[0];
            }
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new byte[0];
    }

    /**
     * Picks the outbound for a flow, in this order: no profile, direct mode, this app's own
     * traffic, system DNS placeholders, profile DNS servers, global mode, then the rules in
     * profile order, with the first matching rule whose policy resolves to a proxy winning. A rule
     * whose policy names no proxy is skipped. If nothing matches, the last FinalRule applies, and
     * without one the result is direct with "DEFAULT".
     */
    public final RouteResult matchRoute(int protocol, String packageName, int destIp, int destPort) {
        if (this.profile == null) {
            return new RouteResult(DirectProxy.INSTANCE, "ILLEGAL");
        } else {
            if ("direct".equals(outboundMode)) return new RouteResult(DirectProxy.INSTANCE, "OUTBOUND");
            FakeIpMapper.Entry fakeInfo = this.fakeIpMapper.lookup(destIp);
            String ipString = IpUtils.intToIp(destIp);
            String domainString = getDomainForIp(destIp);
            String destIpString = IpUtils.intToIp(destIp);
            // contains(null) is false, so this app's traffic to an address with no known domain
            // always takes the SELF direct route.
            if (packageName.equals(getPackageName()) && !this.reservedDomains.contains(domainString)) {
                return new RouteResult(DirectProxy.INSTANCE, "SELF");
            } else if ((ipString.equals(Profile.SYSTEM_DNS_PLACEHOLDERS[0]) && (destPort == 53 || destPort == 853)) || (ipString.equals(Profile.SYSTEM_DNS_PLACEHOLDERS[1]) && (destPort == 53 || destPort == 853))) {
                return new RouteResult(DirectProxy.INSTANCE, "DNS");
            } else if ((this.profile.dnsServers.contains(ipString) && (destPort == 53 || destPort == 853)) || protocol == 1 && this.profile.dnsPorts.map.get(destIp) == destPort) {
                return new RouteResult(DirectProxy.INSTANCE, "DNS");
            } else {
                if ("global".equals(outboundMode)) {

                    Proxy r = this.profile.getProxy(this.profile.globalGroup.getSelected());
                    if (r != null) {
                        return new RouteResult(r, "OUTBOUND");
                    }
                }

                // the final rule only applies when no other rule matched
                FinalRule controlRule = null;
                for (Rule rule : this.profile.getRules()) {
                    if (rule instanceof AppRule) {
                        if (((AppRule) rule).packageName.equals(packageName)) {
                            Proxy outbound = this.profile.getProxy(rule.policy);
                            if (outbound != null) {
                                return new RouteResult(outbound, rule.description);
                            }
                        }
                    } else if (rule instanceof DomainRule) {
                        // The domain from getDomainForIp and the fake-IP domain are checked
                        // separately, because ipDomainMap can return a different name than the
                        // fake-IP entry for the same address.
                        if (domainString != null && ((DomainRule) rule).matches(domainString)) {
                            Proxy outbound = this.profile.getProxy(rule.policy);
                            if (outbound != null) {
                                return new RouteResult(outbound, rule.description);
                            }
                        }

                        if (fakeInfo != null && ((DomainRule) rule).matches(fakeInfo.domain)) {
                            Proxy outbound = this.profile.getProxy(rule.policy);
                            if (outbound != null) {
                                return new RouteResult(outbound, rule.description);
                            }
                        }
                    } else if (rule instanceof IpCidrRule) {
                        // IP-CIDR rules only see real destinations; a fake IP would otherwise
                        // match rules by the fake address.
                        if (fakeInfo == null && ((IpCidrRule) rule).matches(destIp)) {
                            Proxy outbound = this.profile.getProxy(rule.policy);
                            if (outbound != null) {
                                return new RouteResult(outbound, rule.description);
                            }
                        }
                    } else if (rule instanceof GeoIpRule) {
                        String countryCode = ((GeoIpRule) rule).countryCode;
                        if (fakeInfo != null) {
                            // For a fake destination, each real address recorded for its domain is
                            // tried against the country. After that, the destination address
                            // itself is checked.
                            for (Integer resolvedIp : this.ipDomainMap.getIps(fakeInfo.domain)) {
                                if (resolvedIp != null && countryCode.equals(getCountryCode(IpUtils.intToIp(resolvedIp.intValue())))) {
                                    Proxy outbound = this.profile.getProxy(rule.policy);
                                    if (outbound != null) {
                                        return new RouteResult(outbound, rule.description);
                                    }
                                }
                            }
                        }

                        if (countryCode.equals(getCountryCode(destIpString))) {
                            Proxy outbound = this.profile.getProxy(rule.policy);
                            if (outbound != null) {
                                return new RouteResult(outbound, rule.description);
                            }
                        }
                    } else if (rule instanceof FinalRule) {
                        // Only remembered here, so it applies after all other rules. If the
                        // profile has several final rules, the last one wins.
                        controlRule = (FinalRule) rule;
                    }
                }

                if (controlRule != null) {
                    Proxy outbound = this.profile.getProxy(controlRule.policy);
                    if (outbound != null) {
                        return new RouteResult(outbound, controlRule.description);
                    }
                }

                return new RouteResult(DirectProxy.INSTANCE, "DEFAULT");
            }
        }
    }

    /**
     * Maps the second placeholder to the second system resolver and any other value to the first.
     * Below Android O the net.dns properties are read first, falling back to any of net.dns1 to
     * net.dns4 that isFakeDnsServer accepts. Otherwise, or if all of them are rejected,
     * DnsUtils.getSystemDnsServers is used: the resolver at the matching index is taken when it is
     * accepted, else the first accepted one. An empty string means none was found.
     */
    public String resolveSystemDns(String destIpString) {
        String dnsString = "";
        byte mDns;
        if (destIpString.equals(Profile.SYSTEM_DNS_PLACEHOLDERS[1])) {
            mDns = 2;
        } else {
            mDns = 1;
        }

        boolean delegate = true;
        // before Android O the system DNS servers are readable from net.dns* properties
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            dnsString = DnsUtils.jni_getprop("net.dns" + mDns);
            try {
                delegate = DnsUtils.isFakeDnsServer(InetAddress.getByName(dnsString));
            } catch (UnknownHostException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                delegate = true;
            }

            if (delegate) {
                for (int i = 1; i < 5; ++i) {
                    dnsString = DnsUtils.jni_getprop("net.dns" + i);
                    try {
                        delegate = DnsUtils.isFakeDnsServer(InetAddress.getByName(dnsString));
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        delegate = true;
                    }

                    if (!delegate) {
                        break;
                    }
                }
            }
        }

        if (delegate) {
            dnsString = null;

            try {
                ArrayList<InetAddress> servers = DnsUtils.getSystemDnsServers();
                InetAddress address;
                if (mDns <= servers.size() && !DnsUtils.isFakeDnsServer(address = servers.get(mDns - 1))) {
                    dnsString = address.toString();
                    if (dnsString.startsWith("/")) {
                        dnsString = dnsString.substring(1);
                    }
                } else {
                    Iterator<InetAddress> serverIterator = servers.iterator();

                    while (serverIterator.hasNext()) {
                        InetAddress server = serverIterator.next();
                        if (!DnsUtils.isFakeDnsServer(server)) {
                            dnsString = server.toString();
                            if (dnsString.startsWith("/")) {
                                dnsString = dnsString.substring(1);
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                dnsString = null;
            }
        }

        if (TextUtils.isEmpty(dnsString)) return "";
        else return dnsString;
    }

    /**
     * Resolves through the tracked physical network instead of the tunnel. It throws when no
     * network is tracked, and Network.getByName throws UnknownHostException, an IOException, when
     * the name cannot be resolved.
     */
    public InetAddress resolveOnDefaultNetwork(String hostname) throws IOException {
        Network n = defaultNetwork;
        if (n == null) {
            throw new IOException("Not default network");
        }
        return n.getByName(hostname);
    }

    /**
     * Called for each real A record in an upstream answer. It returns a fake IP to put in the
     * answer, or null to keep the real one. The real address is stored in ipDomainMap before any
     * check, so an answer left unchanged is still remembered. Proxy server hostnames always keep
     * their real address, so connections to the proxies themselves are never faked. The rules are
     * walked in profile order, and the first rule that decides ends the walk.
     */
    public final String mapResolvedAddress(String hostname, String resolvedIp) {
        if (hostname.endsWith(".")) hostname = hostname.substring(0, hostname.length() - 1);

        Profile profile = this.profile;
        if (profile == null) {
            return null;
        }
        // This fixed hostname is never mapped; its real answer always passes through.
        if (hostname.equals("app-config.example")) return null;
        int ip;
        try {
            // An address that cannot be converted is neither recorded nor mapped.
            ip = IpUtils.ipToInt(resolvedIp);
            this.ipDomainMap.put(hostname, ip);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        for (Proxy proxy : profile.proxies) {
            if (hostname.equals(proxy.server)) {
                return null;
            }
        }

        for (Rule rule : profile.getRules()) {
            if (rule instanceof DomainRule) {
                if (((DomainRule) rule).matches(hostname)) {
                    Proxy outbound = profile.getProxy(rule.policy);
                    if (outbound instanceof DirectProxy) {
                        return null;
                    }
                    if (outbound instanceof RejectProxy) {
                        String mappedIp = this.fakeIpMapper.allocate(hostname, "REJECT");
                        if (mappedIp != null) {
                            AppHolder.info("", "DOMAIN: dns resolved map '" + hostname + "' to fake ip: " + mappedIp + "(origin: " + resolvedIp + ") rejected");
                            return mappedIp;
                        }
                        // If no REJECT fake IP can be allocated for a domain match, the walk moves
                        // on to the next rule.
                        continue;
                    }
                    String mappedIp = this.fakeIpMapper.allocate(hostname, rule.policy);
                    if (mappedIp != null) {
                        AppHolder.info("", "DOMAIN: dns resolved map '" + hostname + "' to fake ip: " + mappedIp + "(origin: " + resolvedIp + ")");
                        return mappedIp;
                    }
                }
            } else if (rule instanceof IpCidrRule) {
                // A matching IP-CIDR rule keeps the real address whatever its policy is, because
                // matchRoute can only apply such rules to real destinations.
                if (((IpCidrRule) rule).matches(ip)) {
                    return null;
                }
            } else if (rule instanceof GeoIpRule) {
                String countryCode = getCountryCode(resolvedIp);
                if (((GeoIpRule) rule).countryCode.equals(countryCode)) {
                    Proxy outbound = profile.getProxy(rule.policy);
                    if (outbound instanceof DirectProxy) {
                        return null;
                    }

                    // Unlike the domain branch, a failed REJECT allocation here falls through to
                    // an allocation under the rule's own policy.
                    if (outbound instanceof RejectProxy) {
                        String mappedIp = this.fakeIpMapper.allocate(hostname, "REJECT");
                        if (mappedIp != null) {
                            AppHolder.info("", "DOMAIN: dns resolved map '" + hostname + "' to fake ip: " + mappedIp + "(origin: " + resolvedIp + ") " + outbound.name);
                            return mappedIp;
                        }
                    }

                    if (outbound != null) {
                        String mappedIp = this.fakeIpMapper.allocate(hostname, rule.policy);
                        if (mappedIp != null) {
                            AppHolder.info("", "GEOIP: dns resolved map '" + hostname + "' to fake ip: " + mappedIp + "(origin: " + resolvedIp + ") " + outbound.name);
                            return mappedIp;
                        }
                    }
                }
            } else if (rule instanceof FinalRule) {
                Proxy outbound = profile.getProxy(rule.policy);
                if (outbound instanceof DirectProxy) {
                    return null;
                }

                if (outbound instanceof RejectProxy) {
                    String mappedIp = this.fakeIpMapper.allocate(hostname, "REJECT");
                    if (mappedIp != null) {
                        AppHolder.info("", "DOMAIN: dns resolved map '" + hostname + "' to fake ip: " + mappedIp + "(origin: " + resolvedIp + ") " + outbound.name);
                        return mappedIp;
                    }
                }

                if (outbound != null) {
                    String mappedIp = this.fakeIpMapper.allocate(hostname, rule.policy);
                    if (mappedIp != null) {
                        AppHolder.info("", "FINAL: dns resolved map '" + hostname + "' to fake ip: " + mappedIp + "(origin: " + resolvedIp + ") " + outbound.name);
                        return mappedIp;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Answers an A query without asking upstream. It returns an address string, or an empty string
     * to let the query go upstream. Host address rules come first, then a fake IP for every domain
     * in global mode, then the domain rules in order. IP-CIDR and GeoIP rules are left to
     * mapResolvedAddress, which sees the real answer.
     */
    public final String lookupDomainLocally(String domain) {
        if (domain.endsWith(".")) domain = domain.substring(0, domain.length() - 1);

        Profile profile = this.profile;
        if (profile == null) {
            return "";
        }
        if (domain.equals("app-config.example")) return "";

        for (Proxy b : profile.proxies) {
            if (domain.equals(b.server)) {
                return "";
            }
        }

        for (HostRule dnsRule : profile.hostRules) {
            // The first matching HostAddressRule decides, even when its name cannot be resolved;
            // in that case an empty string is returned and no later rule is tried.
            if (dnsRule.matches(domain) && dnsRule instanceof HostAddressRule) {
                String mappedIp = ((HostAddressRule) dnsRule).address;
                if (PatternsCompat.IP_ADDRESS.matcher(mappedIp).find()) {
                    AppHolder.info("", "DNS: query [" + domain + "] local return " + mappedIp);
                    return mappedIp;
                }

                String mapResult;
                try {
                    mapResult = InetAddress.getByName(mappedIp).getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    mapResult = null;
                }

                if (mapResult == null) {
                    AppHolder.info("", "\ufe0fDNS: query [" + domain + "] map to " + mappedIp + " but failed");
                    return "";
                }
                AppHolder.info("", "DNS: query [" + domain + "] map to " + mappedIp + " with " + mapResult);
                return mapResult;
            }
        }

        String fakeIp;
        // Global mode gives every non-proxy domain a fake IP tied to the global selection, so
        // matchRoute's global branch sees a known domain.
        if ("global".equals(outboundMode)) {
            String lookupResult = profile.globalGroup.getSelected();
            fakeIp = this.fakeIpMapper.allocate(domain, lookupResult);
            if (fakeIp != null) {
                AppHolder.info("", "DNS: query skip due to outbound, map [" + domain + "] to fake ip: " + fakeIp);
                return fakeIp;
            }
        }

        for (Rule rule : profile.getRules()) {
            if (rule instanceof DomainRule && ((DomainRule) rule).matches(domain)) {
                Proxy outbound = profile.getProxy(rule.policy);
                // A direct domain goes to the real resolver, with an empty result and only a log
                // line.
                if (outbound instanceof DirectProxy) {
                    AppHolder.info("", "DNS: query [" + domain + "]");
                    return "";
                }

                if (outbound instanceof RejectProxy) {
                    fakeIp = this.fakeIpMapper.allocate(domain, "REJECT");
                    if (fakeIp != null) {
                        AppHolder.info("", "DNS: query skip, map [" + domain + "] to fake ip: " + fakeIp + " rejected");
                        return fakeIp;
                    }
                }

                fakeIp = this.fakeIpMapper.allocate(domain, rule.policy);
                if (fakeIp != null) {
                    AppHolder.info("", "DNS: query skip, map [" + domain + "] to fake ip: " + fakeIp);
                    return fakeIp;
                }
            }
        }

        AppHolder.info("", "DNS: query [" + domain + "]");
        return "";
    }

    /**
     * Returns the name server of the first HostServerRule that matches an A question; "system" and
     * every non-match give an empty string. It exits early when the profile has no HostServerRule
     * at all, and names that are proxy servers are never redirected.
     */
    public final String getDnsRedirectTarget(DefaultDnsQuery query) {
        try {
            Profile profile = this.profile;
            if (profile == null) {
                return "";
            } else {
                boolean foundSpecificRule = false;

                for (HostRule rule : profile.hostRules) {
                    if (rule instanceof HostServerRule) {
                        foundSpecificRule = true;
                        break;
                    }
                }

                if (!foundSpecificRule) {
                    return "";
                } else {
                    if (query != null && query.opCode() == DnsOpCode.QUERY) {
                        for (int i = 0; i < query.count(DnsSection.QUESTION); ++i) {
                            DnsRecord question = query.recordAt(DnsSection.QUESTION, i);
                            if (question.type() == DnsRecordType.A) {
                                String queryDomain = question.name();
                                if (queryDomain.endsWith(".")) queryDomain = queryDomain.substring(0, queryDomain.length() - 1);

                                for (Proxy outbound : profile.proxies) {
                                    if (queryDomain.equals(outbound.server)) {
                                        return "";
                                    }
                                }

                                for (HostRule rule : profile.hostRules) {
                                    if (rule.matches(queryDomain) && rule instanceof HostServerRule) {
                                        String ns = ((HostServerRule) rule).server;
                                        AppHolder.info("", "\ufe0fDNS query: redirect " + queryDomain + " query to " + ns);

                                        return ns.equals("system") ? "" : ns;
                                    }
                                }
                            }
                        }
                    }

                    return "";
                }
            }
        } catch (OutOfMemoryError oom) {
            try {
                Debug.dumpHprofData(heapDumpPath);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns the ISO country code, or null for a missing reader, an empty string, a wildcard,
     * multicast, link-local or loopback address, an address the database does not hold, or an
     * error. With a literal address, InetAddress.getByName only parses the string and does no DNS
     * lookup.
     */
    public final String getCountryCode(String destIpStr) {
        if (this.geoIpReader == null) {
            return null;
        } else if (destIpStr.equals("")) {
            return null;
        } else {
            try {
                InetAddress address = InetAddress.getByName(destIpStr);
                if (!address.isAnyLocalAddress() && !address.isMulticastAddress() && !address.isLinkLocalAddress() && !address.isLoopbackAddress()) {
                    return this.geoIpReader.country(address).getCountry().getIsoCode();
                } else {
                    return null;
                }
            } catch (AddressNotFoundException e) {
            } catch (IOException | GeoIp2Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            return null;
        }
    }

    /**
     * Marks the server as stopped and shuts down its socket, so that a read or accept blocked on
     * it returns. EBADF and ENOTCONN mean the socket is already closed or not connected and are
     * ignored. Any other errno is logged, and the field is kept.
     */
    public final void closeLocalServer() {
        LocalServer tmp = this.localServer;
        if (tmp != null) {
            try {
                tmp.running = false;
                FileDescriptor fd = tmp.descriptor.getFileDescriptor();
                if (fd.valid()) {
                    try {
                        Os.shutdown(fd, OsConstants.SHUT_RDWR);
                    } catch (ErrnoException e) {
                        int errno = e.errno;
                        if (errno != OsConstants.EBADF && errno != OsConstants.ENOTCONN) {
                            throw new IOException(e);
                        }
                    }
                }

                this.localServer = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The same shutdown steps as closeLocalServer, applied to the UDP relay.
     */
    public final void closeUdpRelay() {
        UdpRelay tmp = this.udpRelay;
        if (tmp != null) {
            try {
                tmp.running = false;
                FileDescriptor fd = tmp.descriptor.getFileDescriptor();
                if (fd.valid()) {
                    try {
                        Os.shutdown(fd, OsConstants.SHUT_RDWR);
                    } catch (ErrnoException e) {
                        int errno = e.errno;
                        if (errno != OsConstants.EBADF && errno != OsConstants.ENOTCONN) {
                            throw new IOException(e);
                        }
                    }
                }

                this.udpRelay = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Gives fixed labels for a set of reserved system uids, with the label for 1020 read from a
     * string resource. Other uids map to the first package that PackageManager returns; a uid
     * shared by several packages therefore shows only the first. An unknown uid is reported as an
     * analytics event and returned as an empty string.
     */
    public final String getPackageNameForUid(int uid) {
        String packageName = "";
        switch (uid) {
            case -1:
                return "UNKNOWN";
            case 0:
                return "ROOT";
            case 1000:
                return "SYSTEM";
            case 1001:
                return "PHONE";
            case 1002:
                return "BLUETOOTH";
            case 1013:
                return "MEDIA_SERVER";
            case 1020:
                return getString(R.string.uid_label_1020);
            case 1021:
                return "GPS";
            case 1051:
                return "NETD";
            case 1052:
                return "DNS_TETHER";
            case 2000:
                return "SHELL";
            default:
                String[] names = this.getPackageManager().getPackagesForUid(uid);
                if (names == null || names.length == 0) {
                    Answers.getInstance().logCustom((new CustomEvent("uid")).putCustomAttribute("value",
                            "" + uid));
                }
                if (names != null) if (names.length != 0) if (!TextUtils.isEmpty(names[0])) {
                    packageName = names[0];
                }
                return packageName;
        }
    }

    /**
     * Receives the state broadcasts registered in onCreate and routes each one to the service's
     * own fields.
     */
    public ProxyStateListener vpnEventReceiver = new ProxyStateListener() {
        @Override
        public void onStartStopVpn(Context context) {
            AppHolder.info("", "onStartStopVpn");
            startMonitorThread(SurfboardVpnService.this);
        }

        // Reposts the notification with the current profile, reloads the profile quietly,
        // publishes the running state, starts periodic traffic sampling, and stores the start time
        // that onVpnDisconnected removes.
        @Override
        public void onVpnConnected(Context context) {
            if (SurfboardVpnService.callback != null && notification != null) {
                callback.onProfileChanged(context, notification, profile);
                notificationHelper.notify(NotificationIds.notification_id, notification.build());
            }
            reloadProfile(SurfboardVpnService.this, true);
            TunnelState.INSTANCE.getState().setValue(true);
            TrafficMonitor monitor = trafficMonitor;
            monitor.running = true;
            monitor.handler.post(monitor);
            long currentTime = System.currentTimeMillis();
            AppPrefs.getPreferences().edit().putLong("vpn_start_time", currentTime).apply();
        }

        @Override
        public void onVpnDisconnected(Context context) {
            AppPrefs.getPreferences().edit().remove("vpn_start_time").apply();
        }

        // Acts only on the loaded profile. The first group whose name equals currentSelection gets
        // the new selection, and the global group is checked on its own. Only a reload restarts
        // the Redirector; a plain change just updates the selection.
        @Override
        public void onProxyGroupChanged(Context context, String name, String currentSelection, String newSelection
                , boolean isReload) {
            if (profile != null && profile.name.equals(name)) {
                for (ProxyGroup group : profile.proxyGroups) {
                    if (!group.name.equals(currentSelection)) {
                        continue;
                    }
                    group.select(newSelection);
                    AppHolder.info("", "Change proxy group " + currentSelection + "" + group.getSelected());
                    if (AppPrefs.isToastEnabled() && !isReload)
                        AppPrefs.showToast("Change proxy group " + currentSelection + "" + group.getSelected());
                    break;
                }
                if (profile.globalGroup.name.equals(currentSelection)) {
                    profile.globalGroup.select(newSelection);
                    AppHolder.info("", "Change proxy group " + currentSelection + "" + profile.globalGroup.getSelected());
                    if (AppPrefs.isToastEnabled() && !isReload)
                        AppPrefs.showToast("Change proxy group " + currentSelection + "" + profile.globalGroup.getSelected());
                }
                if (isReload && redirector != null) {
                    redirector.stopServer();
                    redirector = new Redirector(SurfboardVpnService.this);
                    redirector.startServer();
                }
            }
        }

        @Override
        public void onTrafficUpdate(Context context, long up, long down, long upTotal, long downTotal) {
            if (SurfboardVpnService.callback != null && notification != null) {
                callback.onTrafficUpdate(context, notification, up, down, upTotal, downTotal);
                notificationHelper.notify(NotificationIds.notification_id, notification.build());
            }
        }

        @Override
        public void onOutboundModeChanged(Context context, String outboundMode) {
            // A repeated broadcast with the same mode does nothing. A new mode is stored first,
            // and then the Redirector is replaced, so the new instance is created after the
            // change.
            if (!outboundMode.equals(SurfboardVpnService.this.outboundMode)) {
                AppHolder.info("", "Outbound mode change to " + outboundMode);
                SurfboardVpnService.this.outboundMode = outboundMode;
                if (redirector != null) {
                    redirector.stopServer();
                    redirector = new Redirector(SurfboardVpnService.this);
                    redirector.startServer();
                }
            }
        }
    };

    /**
     * Implemented by the UI layer and assigned to the static callback field.
     */
    public interface ServiceCallback {
        NotificationCompat.Builder getNotification(Context c);

        void onTrafficUpdate(Context c, NotificationCompat.Builder notification, long uploadSpeed, long downloadSpeed, long uploadTotal, long downloadTotal);

        void onProfileChanged(Context c, NotificationCompat.Builder notification, Profile profile);
    }

    public static void reloadProfile(SurfboardVpnService service, boolean isSilent) {
        // SERIAL_EXECUTOR runs the reload tasks one after another, so reloads from network changes
        // and from connection events never overlap.
        new ProfileReloadTask(service, service.profile, isSilent).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static void startMonitorThread(SurfboardVpnService service) {
        new MonitorThread(service).start();
    }

    /**
     * Starts the service as a foreground service only when a current profile exists, and returns
     * whether it did.
     */
    public static boolean startVpnService(Context context) {
        Intent intent = new Intent(context, SurfboardVpnService.class);
        if (ProfileManager.getInstance().getCurrentProfile() != null) {
            ContextCompat.startForegroundService(context, intent);
            return true;
        }
        return false;
    }
}
