package W1

import B0.ProfileHolder
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.app.core.ConnectionCounter
import com.ixtetro.R
import com.ixtetro.core.TrafficCounter
import com.ixtetro.core.TrafficMonitor
import com.ixtetro.core.event.ProxyStateListener
import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.core.notification.NotificationIds
import com.ixtetro.core.profile.Profile
import internal.main.vpn.SpeedSample
import stubs.engine.TunnelEngine
import vpn.VpnConfig
import w6.ServiceFlags
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * The VPN service: started with "start" = true and a "vpn_config" it builds the tunnel with that
 * config, goes foreground with its notification and runs the engine on it, which reports
 * connections, messages, failed and chosen proxy groups to the members below; "start" = false stops
 * it. Started by the system for always-on VPN (or restarted without an intent) it calls [startVpn].
 * A "proxy" extra (with "profile", "group", "notify") switches a group of the running profile; an
 * outbound mode broadcast switches the running engine's mode. While the tunnel runs a
 * [TrafficMonitor] samples its traffic.
 */
abstract class BaseVpnService : VpnService() {

    companion object {
        /** Whether starts go through startForegroundService (required from Android 8). */
        @JvmField
        var useForeground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        private const val CHANNEL = "vpn"
        /** The channel of lowest importance (no status bar icon), while the icon is hidden. */
        private const val HIDDEN_CHANNEL = "vpn_hidden"
        private const val TUN_ADDRESS = "172.19.0.1"
        private const val TUN_ADDRESS6 = "fdfe:dcba:9876::1"
    }

    /** Thread for the connection log writes; null while the service does not exist. */
    var handler: Handler? = null
    private var handlerThread: HandlerThread? = null
    private var tun: ParcelFileDescriptor? = null
    private var engine: TunnelEngine? = null
    private var monitor: TrafficMonitor? = null

    private val modeReceiver = object : ProxyStateListener() {
        override fun onOutboundModeChanged(context: Context, outboundMode: String) {
            engine?.mode = outboundMode
        }
    }

    /** The profile the tunnel runs on; null while it does not run. */
    var profileName: String? = null
        private set

    val isRunning: Boolean
        get() = engine != null

    abstract fun getContentIntent(): PendingIntent

    /** Starts the VPN on the selected profile, as the settings say. */
    abstract fun startVpn()

    abstract fun selectProxy(profileName: String, proxyGroupName: String, proxyName: String)

    abstract fun logMessage(msg: String)

    abstract fun logConnection(packageName: String, host: String?, ruleStr: String, proxyGroupName: String?, proxyName: String?)

    abstract fun notifyProxyGroupFailed(proxyGroupName: String)

    abstract fun applyTrafficStat(builder: NotificationCompat.Builder, trafficStat: SpeedSample): NotificationCompat.Builder

    abstract fun applyProfileName(builder: NotificationCompat.Builder, profileName: String): NotificationCompat.Builder

    override fun onCreate() {
        super.onCreate()
        handlerThread = HandlerThread("vpn-log").also {
            it.start()
            handler = Handler(it.looper)
        }
        registerReceiver(modeReceiver, ProxyStateListener.INTENT_FILTER)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val proxy = intent?.getStringExtra("proxy")
        when {
            intent == null || intent.action == SERVICE_INTERFACE -> startVpn()
            proxy != null -> {
                val profile = intent.getStringExtra("profile")
                val group = intent.getStringExtra("group")
                if (engine != null && group != null && profile == profileName) {
                    engine?.select(group, proxy)
                    if (intent.getBooleanExtra("notify", false)) {
                        ProxyStateListener.notifyProxyGroupChanged(profile, group, proxy, false)
                    }
                }
            }
            intent.getBooleanExtra("start", false) -> {
                @Suppress("DEPRECATION")
                val config = intent.getSerializableExtra("vpn_config") as? VpnConfig
                if (config != null) startTunnel(config) else logMessage("start without vpn_config")
            }
            else -> stopTunnel()
        }
        if (engine == null) {
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    /** Stops the tunnel and starts the VPN again on the selected profile. */
    fun restart() {
        stopTunnel()
        startVpn()
    }

    private fun startTunnel(config: VpnConfig) {
        if (engine != null) {
            stopTunnel()
        }
        val name = ProfileHolder.current?.name ?: ProfileManager.getInstance().currentProfile?.name
        val hidden = !ServiceFlags.showStatusBarIcon
        if (hidden) {
            NotificationManagerCompat.from(this).createNotificationChannel(
                NotificationChannelCompat.Builder(HIDDEN_CHANNEL, NotificationManagerCompat.IMPORTANCE_MIN)
                    .setName(getString(R.string.app_name)).build()
            )
        }
        val notification = NotificationCompat.Builder(this, if (hidden) HIDDEN_CHANNEL else CHANNEL)
            .setPriority(if (hidden) NotificationCompat.PRIORITY_MIN else NotificationCompat.PRIORITY_DEFAULT)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle(getString(R.string.app_name))
            .setContentIntent(getContentIntent())
            .setOngoing(true)
            .setShowWhen(false)
            .build()
        startForeground(NotificationIds.notification_id, notification)

        val builder = Builder()
            .setSession(name ?: getString(R.string.app_name))
            .setMtu(config.mtu)
            .addAddress(TUN_ADDRESS, 30)
            .addRoute("0.0.0.0", 0)
            .setConfigureIntent(getContentIntent())
        // The engine answers DNS on the placeholder addresses; dual DNS gives the system both.
        Profile.SYSTEM_DNS_PLACEHOLDERS.take(if (config.dualDnsEnabled) 2 else 1).forEach { builder.addDnsServer(it) }
        if (config.ipv6Enabled) {
            builder.addAddress(TUN_ADDRESS6, 126).addRoute("::", 0)
        }
        // White-list mode: only the listed apps use the VPN; otherwise the listed apps bypass it.
        for (app in config.bypassList) {
            try {
                if (config.bypassWhiteListMode) builder.addAllowedApplication(app) else builder.addDisallowedApplication(app)
            } catch (e: PackageManager.NameNotFoundException) {
                logMessage("app list: $app is not installed")
            }
        }
        val fd = try {
            builder.establish()
        } catch (e: RuntimeException) {
            logMessage("establish failed: $e")
            null
        }
        if (fd == null) {
            logMessage("the VPN is not prepared")
            stopTunnel()
            return
        }
        tun = fd
        profileName = name
        engine = TunnelEngine(fd, config, name, VpnLauncher.configFile(), EngineCallback()).also { it.start() }
        monitor = TrafficMonitor(handlerThread!!.looper).also {
            it.running = true
            it.handler.post(it)
        }
        VpnState.set(VpnStatus(true, name))
    }

    private fun stopTunnel() {
        try {
            tun?.close()
        } catch (e: IOException) {
            logMessage("close tunnel: $e")
        }
        tun = null
        engine?.stop()
        engine = null
        monitor?.let {
            it.running = false
            it.handler.removeCallbacks(it)
        }
        monitor = null
        profileName = null
        TrafficCounter.globalTx = 0
        TrafficCounter.globalRx = 0
        ConnectionCounter.activeConnections.value = 0
        @Suppress("DEPRECATION")
        stopForeground(true)
        VpnState.set(VpnStatus(false, null))
    }

    override fun onRevoke() {
        stopTunnel()
        super.onRevoke()
    }

    override fun onDestroy() {
        if (engine != null) {
            stopTunnel()
        }
        unregisterReceiver(modeReceiver)
        handlerThread?.quitSafely()
        handler = null
        super.onDestroy()
    }

    /** The engine's calls, on its thread. */
    private inner class EngineCallback : TunnelEngine.Callback {
        override fun protectSocket(socket: Socket): Boolean = protect(socket)

        override fun packageOf(protocol: Int, source: InetSocketAddress, destination: InetSocketAddress): String {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return ""
            }
            return try {
                val uid = getSystemService(ConnectivityManager::class.java)
                    .getConnectionOwnerUid(protocol, source, destination)
                packageManager.getPackagesForUid(uid)?.firstOrNull() ?: ""
            } catch (e: RuntimeException) {
                ""
            }
        }

        override fun onConnection(packageName: String, host: String?, rule: String, group: String?, proxy: String?) =
            logConnection(packageName, host, rule, group, proxy)

        override fun onConnectionCount(count: Int) = ConnectionCounter.activeConnections.postValue(count)

        override fun onMessage(message: String) = logMessage(message)

        override fun onProxyGroupFailed(group: String) = notifyProxyGroupFailed(group)

        override fun onProxySelected(group: String, proxy: String) {
            profileName?.let { selectProxy(it, group, proxy) }
        }
    }
}
