/*
 * Runs the VPN service for the currently selected profile. startVpn gathers the profile's proxies,
 * the managed-domain rules and many preferences into a VpnConfig, saves the profile to the
 * launcher's config file on a background thread, and starts this service again with the config in
 * the intent. The other overrides pass proxy choices, log lines, connection records and group
 * failures on to shared stores and UI helpers. A selected-profile observer is added in onCreate
 * and removed in onDestroy, so it lives as long as the service does.
 */
package com.ixtetro.service

import B0.ProfileHolder
import androidx.core.app.NotificationCompat.Builder as VpnBuilder
import E1.ViewBindings
import androidx.core.content.ContextCompat
import com.ixtetro.core.notification.NotificationIds
import com.ixtetro.log.AppHolder
import com.ixtetro.core.common.AppPrefs as VpnSettings
import com.ixtetro.core.ConnectionRecord
import H1.ProxyStore
import com.ixtetro.database.AppDatabase
import M0.ErrorFormatter
import com.ixtetro.core.manager.ProfileManager
import O1.ProfileSaver
import O1.RuleParser
import P0.ConnectionLogTask
import T1.SelectedProfileObserver
import W1.BaseVpnService
import internal.main.vpn.SpeedSample as TrafficStat
import vpn.VpnConfig
import W1.VpnLauncher
import logcat.LogPriority
import logcat.logcat
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import com.ixtetro.R
import com.ixtetro.activity.MainActivity
import com.ixtetro.base.resourceString as getStringRes
import java.io.FileOutputStream
import java.net.InetSocketAddress

class SurfboardVpn : BaseVpnService() {

    companion object {
        const val NO_FLAGS = 0
    }

    val profileListener = SelectedProfileObserver(0, this)

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
     * one; from Android 12 (API 31) a PendingIntent must state its mutability, hence FLAG_MUTABLE
     * only there.
     */
    override fun getContentIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            this,
            NotificationIds.REQUEST_CODE,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )!!
    }

    override fun startVpn() {
        // With no selected profile nothing starts and only a log line is written.
        ProfileManager.selectedProfile.value?.also { profile ->
            val proxyMap = try {
                // A profile whose proxies cannot be built shows the formatted error and aborts the
                // start.
                ProxyStore.buildMap(profile)
            } catch (e: Exception) {
                ViewBindings.showError(ErrorFormatter.format(e))
                return
            }
            val proxyFixedMap =
                if (VpnSettings.getBoolean(R.string.pref_key_mixed_port_enable, false)) {
                    val bindInterfaceKey = getStringRes(R.string.pref_key_mix_port_bind_address)
                    val bindServer =
                        if (VpnSettings.getPreferences()
                                .getString(
                                    bindInterfaceKey,
                                    VpnSettings.getListenAddressValues()[0]
                                ) == VpnSettings.getListenAddressValues()[0]
                        ) {
                            "0.0.0.0"
                        } else {
                            "127.0.0.1"
                        }
                    // Mixed port first, SOCKS port second, with defaults 1234 and 1235; the ports
                    // are stored as strings, so a non-numeric value makes toInt throw.
                    listOf(
                        InetSocketAddress(
                            bindServer,
                            VpnSettings.getPreferences()
                                .getString(getStringRes(R.string.pref_key_mixed_port_port), "1234")!!
                                .toInt()
                        ),
                        InetSocketAddress(
                            bindServer,
                            VpnSettings.getPreferences()
                                .getString(getStringRes(R.string.pref_key_socks_port_port), "1235")!!
                                .toInt()
                        )
                    )
                } else {
                    null
                }
            // LinkedHashMap keeps the database order; a later rule with the same key replaces the
            // earlier value, and rules that fail to parse are skipped.
            val ruleMap = LinkedHashMap<String, String>()
            val ruleDatabase = AppDatabase.getInstance()
            for (rule in ruleDatabase.managedDomainDao().getAll()) {
                try {
                    val pair = RuleParser.parse(rule.name, rule.value)
                    ruleMap[pair.first] = pair.second
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // When the bypass list is disabled (it is enabled by default), white-list mode is
            // false and the bypass set is empty.
            val bypassWhiteListMode =
                if (VpnSettings.getPreferences().getBoolean("bypass_list_enabled", true)) VpnSettings.getPreferences()
                    .getBoolean("using_white_list_mode", false) else false
            // The white-list mode picks which stored set is read, "white_list" or "black_list";
            // the set is copied into a new HashSet.
            val bypassList =
                if (VpnSettings.getPreferences().getBoolean("bypass_list_enabled", true)) HashSet(
                    VpnSettings.getPreferences()
                        .getStringSet(
                            if (bypassWhiteListMode) "white_list" else "black_list",
                            hashSetOf()
                        )!!
                )
                else
                    setOf()
            // ipv6Enabled needs API 26 or higher as well as the preference; dualDnsEnabled holds
            // only when the DNS mode equals the second tun option; a blank bind address becomes
            // null; MTU defaults to 32000.
            val vpnConfig = VpnConfig(
                mode = VpnSettings.getOutboundMode(),
                proxyMap = proxyMap,
                bypassWhiteListMode = bypassWhiteListMode,
                bypassList = bypassList,
                bypassLocalAddress = VpnSettings.getBoolean(R.string.pref_key_bypass_local_address, false),
                authEnabled = VpnSettings.getBoolean(R.string.pref_key_auth, true),
                disconnectWhenSwitchNetwork = VpnSettings.getFeatureState(),
                allowForwardPrivateAddress = VpnSettings.getBoolean(R.string.pref_key_allow_forward_private_address, false),
                allowLan = VpnSettings.isFeatureEnabled(),
                allowApps = VpnSettings.getBoolean(R.string.pref_key_ip_stack_enable, true),
                proxyFixedMap = proxyFixedMap,
                bindAddress = VpnSettings.getPreferences().getString(getStringRes(R.string.pref_key_bind_address), null).let { bind ->
                    if (bind?.isBlank() == false) bind else null
                },
                udpRelayEnabled = VpnSettings.getBoolean(R.string.pref_key_udp_relay_enable, true),
                ipv6Enabled = Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && VpnSettings.getBoolean(R.string.pref_key_ipv6_enable, false),
                dualDnsEnabled = VpnSettings.getPreferences().getString(getStringRes(R.string.pref_key_dns_mode), VpnSettings.getTunOptionValues()[0]) == VpnSettings.getTunOptionValues()[1],
                disableSFlow = VpnSettings.getBoolean(R.string.pref_key_disable_sflow, false),
                mtu = VpnSettings.getPreferences().getInt(getStringRes(R.string.pref_key_mtu), 32000),
                ruleMap = ruleMap
            )
            val intent = Intent(this, SurfboardVpn::class.java)
            val file = VpnLauncher.configFile()
            val outputStream = FileOutputStream(file)
            // The profile is published to ProfileHolder before saving, and the save runs on its
            // own thread, so the service start below does not wait for the file write.
            ProfileHolder.current = profile
            Thread(ProfileSaver(profile, outputStream), "saveProfile").start()
            // The service receives "start" set to true and the VpnConfig under "vpn_config".
            intent.putExtra("start", true)
            intent.putExtra("vpn_config", vpnConfig)
            // The foreground path catches only SecurityException, while the plain startService
            // path reports any Exception.
            if (BaseVpnService.useForeground) {
                try {
                    ContextCompat.startForegroundService(this, intent)
                } catch (e: SecurityException) {
                    ViewBindings.showError(ErrorFormatter.format(e))
                }
            } else {
                try {
                    startService(intent)
                } catch (e: Exception) {
                    ViewBindings.showError(ErrorFormatter.format(e))
                }
            }
        } ?: run {
            logcat(LogPriority.INFO) { "onAlwaysOnVpnTurnedOn: selected profile is null" }
        }
    }

    override fun selectProxy(profileName: String, proxyGroupName: String, proxyName: String) {
        ProxyStore.select(profileName, proxyGroupName, proxyName)
    }

    override fun logMessage(msg: String) {
        AppHolder.info("SurfboardVpn", msg)
    }

    override fun logConnection(
        packageName: String,
        host: String?,
        ruleStr: String,
        proxyGroupName: String?,
        proxyName: String?
    ) {
        // Connections from this app and from "Speedometer" are not recorded.
        if (packageName != getPackageName() && packageName != "Speedometer") {
            val connectionRecord = ConnectionRecord(
                System.currentTimeMillis(),
                packageName,
                host,
                ruleStr,
                proxyGroupName,
                proxyName
            )
            try {
                // With no handler nothing is posted; an IllegalStateException from posting is
                // printed rather than thrown.
                handler?.post(ConnectionLogTask(1, connectionRecord))
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    override fun notifyProxyGroupFailed(proxyGroupName: String) {
        ViewBindings.showMessage(R.string.service_proxy_failed, proxyGroupName)
    }

    override fun applyTrafficStat(builder: VpnBuilder, trafficStat: TrafficStat): VpnBuilder {
        throw IllegalStateException("not implement")
    }

    override fun applyProfileName(builder: VpnBuilder, profileName: String): VpnBuilder {
        throw IllegalStateException("not implement")
    }

    override fun onCreate() {
        super.onCreate()
        // observeForever is not tied to a lifecycle, so the removeObserver in onDestroy is what
        // stops updates after the service ends.
        ProfileManager.selectedProfile.observeForever(profileListener)
    }

    override fun onDestroy() {
        // The observer is removed before super.onDestroy, so no profile change reaches it during
        // teardown.
        ProfileManager.selectedProfile.removeObserver(profileListener)
        super.onDestroy()
    }
}
