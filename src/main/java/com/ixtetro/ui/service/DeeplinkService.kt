/*
 * Runs VPN start, stop and profile-switch requests that arrive by deeplink, as a short-lived
 * foreground service. onStartCommand posts a low-importance notification. It then launches a
 * main-thread coroutine that takes the mutex and passes the request on. A profile_name extra goes
 * to toggleProfile; without one, the ssp extra goes to connectProfile. Both paths read
 * VpnState.statusFlow to choose between stopping through VpnLauncher and starting. Starting goes
 * through startVpnService, which builds a VpnConfig from stored preferences, the host table and
 * the chosen profile. startCount tracks requests still in flight, and the service leaves the
 * foreground and stops only when the last of them finishes.
 */
package com.ixtetro.ui.service

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.util.Log
import B0.ProfileHolder
import E1.ViewBindings
import H1.ProxyStore
import M0.ErrorFormatter
import O1.ProfileSaver
import W1.BaseVpnService
import W1.VpnLauncher
import W1.VpnState
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ixtetro.R
import com.ixtetro.base.isFeatureUnlocked
import com.ixtetro.core.common.AppPrefs as DefaultSharedPreferences
import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.core.profile.Profile
import com.ixtetro.database.AppDatabase
import com.ixtetro.log.AppHolder
import com.ixtetro.service.SurfboardVpn
import com.tencent.mars.xlog.Xlog
import io.sentry.android.core.SentryLogcatAdapter
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.util.LinkedHashMap
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.LogConfig as LogUtils
import unnamed.RequestCodes
import unnamed.XlogState
import unnamed.getPermissionGrantIntent
import unnamed.parseHostEntry
import vpn.VpnConfig

class DeeplinkService : Service() {
    /**
     * Main.immediate keeps these coroutines on the main thread, so startCount is read and changed
     * only there without extra locking; the scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes requests so that a second deeplink cannot read the VPN status or start a profile
     * while an earlier request is still running.
     */
    private val mutex = Mutex()
    /**
     * Number of start commands whose coroutine has not yet finished: incremented in onStartCommand
     * and decremented after each request completes.
     */
    private var startCount = DEFAULT_VALUE

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val message = "onStartCommand() called with: intent = $intent, startId = $startId"
        if (XlogState.enabled) {
            Xlog.logWrite2(
                0L, 1, "DeeplinkService", "", "", 0, Process.myPid(), Process.myTid().toLong(),
                LogUtils.mainThreadId(), message
            )
        }
        // Xlog and logcat are exclusive: logcat is used only when xlog is off and logcat logging
        // is enabled.
        if (LogUtils.logcatEnabled.value && !XlogState.enabled) {
            runCatching { Log.d("DeeplinkService", message, null) }
        }
        // A null intent carries no request, so the service stops at once; START_NOT_STICKY keeps
        // the system from recreating it after it is killed.
        if (intent == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        val status = VpnState.statusFlow.value
        val profileName = intent.getStringExtra("profile_name")
        // The title only predicts the action from the status when the command arrives; the real
        // decision is made later under the mutex. Example: with no ssp, profile_name B while A is
        // running gives starting_vpn, but the same name as the running profile gives stopping_vpn.
        val notificationText = when {
            intent.getStringExtra("ssp") == "///stop" -> R.string.stopping_vpn

            intent.getStringExtra("ssp") == "///start" -> R.string.starting_vpn

            status == null || !status.isRunning || profileName != null && status.profileName != profileName -> R.string.starting_vpn

            else -> R.string.stopping_vpn
        }

        // Created again on each command; Android treats an existing channel id as an update, not a
        // duplicate.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("deeplink", NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.deeplink_channel_name)).build()
        )
        val builder = NotificationCompat.Builder(this, "deeplink")
        builder.setSmallIcon(R.drawable.ic_stat_vpn)
        builder.setContentTitle(getString(notificationText))
        builder.setCategory("service")
        builder.setLocalOnly(true)
        builder.setSilent(true)
        builder.setShowWhen(false)
        val notification = builder.build()

        try {
            // From Android 14 a foreground service type must be passed, and special use is given
            // here. Notification id 2 is the same for every command, so a later command replaces
            // the earlier title.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(2, notification)
            }
        } catch (e: Exception) {
            if (XlogState.enabled) {
                Xlog.logWrite2(
                    0L, 4, "DeeplinkService", "", "", 0, Process.myPid(), Process.myTid().toLong(),
                    LogUtils.mainThreadId(), "startForeground failed\n" + Log.getStackTraceString(e)
                )
            }
            if (LogUtils.logcatEnabled.value && !XlogState.enabled) {
                runCatching { SentryLogcatAdapter.e("DeeplinkService", "startForeground failed", e) }
            }
        }

        // Incremented before launch because with Main.immediate the coroutine may run to its end
        // inside launch, and its decrement must pair with this increment.
        startCount++

        scope.launch {
            mutex.withLock {
                val name = intent.getStringExtra("profile_name")
                if (name != null) {
                    toggleProfile(name)
                } else {
                    connectProfile(intent.getStringExtra("ssp"))
                }
            }

            // Only the request that brings the count back to zero removes the notification;
            // stopSelf(startId) then stops the service only if no newer start id has arrived
            // since.
            if (--startCount == DEFAULT_VALUE) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
        }

        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        // Cancelling the scope abandons any queued or running request.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * With a running VPN, any ssp except ///start stops it and ///start does nothing. When it is
     * not running, ///stop does nothing, and any other value, null included, starts the current
     * profile.
     */
    private suspend fun connectProfile(profileName: String?) {
        val status = VpnState.statusFlow.value
        if (status != null && status.isRunning) {
            if (profileName != "///start") {
                VpnLauncher.stop(this)
            }
            return
        }

        if (profileName == "///stop") return

        // The profile lookup runs on the IO dispatcher and resumes on the main thread.
        val profile = withContext(Dispatchers.IO) {
            ProfileManager.getInstance().currentProfile
        }
        if (profile != null) {
            this@DeeplinkService.startVpnService(profile)
        } else {
            ViewBindings.showMessage(R.string.no_valid_profiles_existed)
        }
    }

    /**
     * Success paths leave with a bare return, which exits this whole method out of the inline run
     * block and skips showError. Failures leave the block through return@run, carrying the
     * exception.
     */
    private fun DeeplinkService.startVpnService(profile: Profile) {
        try {
            // A non-null prepare result means the user has not yet granted VPN access, so the
            // grant screen is opened instead of starting.
            if (VpnService.prepare(this) != null) {
                AppHolder.error("DeeplinkService", "VpnService.prepare(context) != null")
                openVpnPermissionActivity()
                return
            }
            // Every step that can fail with a user-facing error ends up here.
            val error: Throwable = run {
                val vpnConfig = try {
                    ProxyStore.buildMap(profile)
                } catch (e: Exception) {
                    return@run e
                }
                val dnsServers = if (
                    DefaultSharedPreferences.getBoolean(R.string.setting_override_lan_share_key, false)
                ) {
                    val ip = if (DefaultSharedPreferences.getDnsMode() == DefaultSharedPreferences.getTunOptionValues()[0]) {
                        "0.0.0.0"
                    } else {
                        "127.0.0.1"
                    }
                    listOf(
                        InetSocketAddress(ip, DefaultSharedPreferences.getDnsPortDirect()),
                        InetSocketAddress(ip, DefaultSharedPreferences.getDnsPortProxy())
                    )
                } else {
                    null
                }
                val hosts = LinkedHashMap<String, List<String>>()
                for (host in AppDatabase.getInstance().hostDao().getAll()) {
                    try {
                        val ips = host.addresses.split(",").map { ip -> ip.trim() }.toTypedArray()
                        val (name, addresses) = parseHostEntry(host.hostname, *ips)
                        hosts[name] = addresses
                    } catch (e: Exception) {
                        val message = "Decode host ${host.hostname} failed"
                        if (XlogState.enabled) {
                            Xlog.logWrite2(
                                0L, 4, "VpnService", "", "", 0, Process.myPid(), Process.myTid().toLong(),
                                LogUtils.mainThreadId(), message + "\n" + Log.getStackTraceString(e)
                            )
                        }
                        if (LogUtils.logcatEnabled.value && !XlogState.enabled) {
                            runCatching { SentryLogcatAdapter.e("VpnService", message, e) }
                        }
                    }
                }
                // When per-app proxying is off, the two per-app values fall back to false and an
                // empty set, so any stored package list is ignored.
                val perAppBypass = if (DefaultSharedPreferences.isPerAppProxyEnabled()) {
                    DefaultSharedPreferences.isPerAppBypassMode()
                } else {
                    false
                }
                val perAppPackages = if (DefaultSharedPreferences.isPerAppProxyEnabled()) {
                    DefaultSharedPreferences.getPerAppPackages(perAppBypass)
                } else {
                    emptySet()
                }
                // The stored outbound mode; rule_based when none is set.
                val proxyMode = DefaultSharedPreferences.getOutboundMode()
                val allowLan = DefaultSharedPreferences.getBoolean(R.string.setting_allow_lan_key, false)
                val autoFixDnsPoisoning = DefaultSharedPreferences.getBoolean(R.string.setting_auto_fix_dns_poisoning_key, true)
                val ipv6Enabled = DefaultSharedPreferences.isIpv6Enabled()
                val bypassTlsVerify = DefaultSharedPreferences.getBoolean(R.string.setting_bypass_tls_verify_key, false)
                val forceUdpRelay = DefaultSharedPreferences.getBoolean(R.string.setting_force_udp_relay_key, false)
                val forceRemoteDns = DefaultSharedPreferences.getBoolean(R.string.setting_force_remote_dns_key, true)
                val customDnsServers = DefaultSharedPreferences.getCustomDnsServers()
                val ipRange = DefaultSharedPreferences.getIpRange()
                val allowBypass = DefaultSharedPreferences.getBoolean(R.string.setting_allow_bypass_key, true)
                val sniffingEnabled = DefaultSharedPreferences.isSniffingEnabled()
                val mitmEnabled = DefaultSharedPreferences.isMitmEnabled()
                val tcpKeepAlive = DefaultSharedPreferences.getBoolean(R.string.setting_tcp_keep_alive_key, false)
                val mtu = DefaultSharedPreferences.getMtu()
                val debugLogging = DefaultSharedPreferences.isDebugLoggingEnabled()
                // Extra config is passed only when isFeatureUnlocked() is true.
                val extraConfig = if (isFeatureUnlocked()) DefaultSharedPreferences.getExtraConfig() else ""
                // Arguments are positional, so their order must match the VpnConfig constructor.
                val config = VpnConfig(
                    proxyMode, vpnConfig, perAppBypass, perAppPackages, allowLan, autoFixDnsPoisoning,
                    ipv6Enabled, bypassTlsVerify, forceUdpRelay, forceRemoteDns, dnsServers, customDnsServers,
                    ipRange, allowBypass, sniffingEnabled, mitmEnabled, tcpKeepAlive, mtu, hosts, debugLogging,
                    extraConfig
                )

                val intent = Intent(this, SurfboardVpn::class.java)
                val file = VpnLauncher.configFile()
                // The profile is recorded and written to the launcher's config file before the
                // service intent is sent.
                ProfileHolder.current = profile
                ProfileSaver(profile, FileOutputStream(file)).run()
                intent.putExtra("start", true)
                intent.putExtra("vpn_config", config)

                // In foreground mode a SecurityException is returned as the error, with no
                // fallback to startService.
                if (BaseVpnService.useForeground) {
                    try {
                        ContextCompat.startForegroundService(this, intent)
                        return
                    } catch (e: SecurityException) {
                        return@run e
                    }
                }
                try {
                    startService(intent)
                    return
                } catch (e: Exception) {
                    // This exception becomes the value of run and is shown through showError.
                    e
                }
            }
            ViewBindings.showError(ErrorFormatter.format(error))
        } catch (e: NullPointerException) {
            e.printStackTrace()
            ViewBindings.showMessage(R.string.unknown_error)
        }
    }

    /**
     * A name matching the running profile stops the VPN. Otherwise the named profile is looked up,
     * VPN consent is checked, and the profile is selected and started.
     */
    private suspend fun toggleProfile(profileName: String?) {
        val status = VpnState.statusFlow.value
        if (status != null && status.isRunning && status.profileName == profileName) {
            VpnLauncher.stop(this)
            return
        }

        val profile = withContext(Dispatchers.IO) {
            ProfileManager.findProfile(profileName)
        }

        if (profile == null) {
            ViewBindings.showMessage(R.string.no_valid_profiles_existed)
            return
        }

        if (VpnService.prepare(this) != null) {
            AppHolder.error("DeeplinkService", "VpnService.prepare(this) != null")
            openVpnPermissionActivity()
            return
        }

        // When nothing is running, the profile is selected and started straight away.
        if (status == null || !status.isRunning) {
            ProfileManager.getInstance().selectProfile(profile.name)
            startVpnService(profile)
            return
        }

        // A different profile is running. After selecting the new one, this waits up to 10000 ms
        // for the status flow to report a non-null, not-running state before starting; on timeout
        // the switch is abandoned and only logged.
        ProfileManager.getInstance().selectProfile(profile.name)
        val stopped = withTimeoutOrNull(10000.milliseconds) {
            VpnState.statusFlow.first { it != null && !it.isRunning }
        }
        if (stopped == null) {
            if (XlogState.enabled) {
                Xlog.logWrite2(
                    0L, 1, "DeeplinkService", "", "", 0, Process.myPid(), Process.myTid().toLong(),
                    LogUtils.mainThreadId(), "timeout waiting for vpn stop, abort profile toggle"
                )
            }
            if (LogUtils.logcatEnabled.value && !XlogState.enabled) {
                runCatching {
                    Log.d("DeeplinkService", "timeout waiting for vpn stop, abort profile toggle", null)
                }
            }
            return
        }
        this@DeeplinkService.startVpnService(profile)
    }

    private fun openVpnPermissionActivity() {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context; the
        // PendingIntent is immutable and updates any earlier one with the same request code.
        val intent = getPermissionGrantIntent(this, true).apply {
            flags += Intent.FLAG_ACTIVITY_CLEAR_TOP
            flags += Intent.FLAG_ACTIVITY_SINGLE_TOP
            flags += Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            this, RequestCodes.vpnPermission, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // If the PendingIntent was cancelled, the grant screen is not shown and the failure is
        // only logged.
        try {
            pendingIntent.send()
        } catch (e: PendingIntent.CanceledException) {
            if (XlogState.enabled) {
                Xlog.logWrite2(
                    0L, 4, "DeeplinkService", "", "", 0, Process.myPid(), Process.myTid().toLong(),
                    LogUtils.mainThreadId(),
                    "failed to open MainActivity for vpn permission grant\n" + Log.getStackTraceString(e)
                )
            }
            if (LogUtils.logcatEnabled.value && !XlogState.enabled) {
                runCatching { SentryLogcatAdapter.e("DeeplinkService", "failed to open MainActivity for vpn permission grant", e) }
            }
        }
    }
}
