package com.ixtetro.core.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.ixtetro.R;
import com.ixtetro.log.AppHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's settings, all in the default shared preferences.
 */
public final class AppPrefs {
    /** "direct", "global" or "rule_based". */
    public static final String KEY_OUTBOUND_MODE = "outbound_mode";
    public static final String KEY_BYPASS_APPS = "bypass_apps_list";

    private AppPrefs() {
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppHolder.getContext());
    }

    public static String getOutboundMode() {
        return getPreferences().getString(KEY_OUTBOUND_MODE, "rule_based");
    }

    /**
     * The package names kept out of the VPN, as a copy the caller may change and store back.
     */
    public static Set<String> getBypassApps() {
        return new HashSet<>(getPreferences().getStringSet(KEY_BYPASS_APPS, Collections.emptySet()));
    }

    public static boolean isDisplaySystemApps() {
        return getPreferences().getBoolean("display_system_apps", false);
    }

    public static void setGroupExpanded(String groupName, boolean expanded) {
        getPreferences().edit().putBoolean("proxygroup_expand_" + groupName, expanded).apply();
    }

    public static boolean isToastEnabled() {
        return getPreferences().getBoolean(AppHolder.getContext().getString(R.string.setting_show_toast_key), false);
    }

    /**
     * Shows a short toast; callable from any thread.
     */
    public static void showToast(CharSequence text) {
        Context context = AppHolder.getContext();
        Runnable show = () -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static void showToast(int textRes) {
        showToast(AppHolder.getContext().getText(textRes));
    }

    private static String getString(int keyRes, int defaultRes) {
        return getPreferences().getString(AppHolder.getContext().getString(keyRes), AppHolder.getContext().getString(defaultRes));
    }

    /** Base URL of the translators' members API, ending in "/". */
    public static String getCrowdinApiUrl() {
        return getString(R.string.setting_crowdin_api_url_key, R.string.crowdin_api_url);
    }

    public static String getCrowdinProjectId() {
        return getString(R.string.setting_crowdin_project_id_key, R.string.crowdin_project_id);
    }

    public static String getSponsorsUrl() {
        return getString(R.string.setting_sponsors_url_key, R.string.sponsors_url);
    }

    /** A boolean setting whose key is the string {@code keyRes}. */
    public static boolean getBoolean(int keyRes, boolean defaultValue) {
        return getPreferences().getBoolean(AppHolder.getContext().getString(keyRes), defaultValue);
    }

    /** The listen-address choices of the mixed and SOCKS ports: [0] all interfaces, [1] this device only. */
    public static String[] getListenAddressValues() {
        return AppHolder.getContext().getResources().getStringArray(R.array.listen_address_values);
    }

    /** The DNS mode choices: [0] one DNS server, [1] dual DNS. */
    public static String[] getTunOptionValues() {
        return AppHolder.getContext().getResources().getStringArray(R.array.tun_option_values);
    }

    /** Whether the VPN disconnects when the device switches networks. */
    public static boolean getFeatureState() {
        return getBoolean(R.string.pref_key_disconnect_when_switch_network, false);
    }

    /** Whether devices on the LAN may use the proxy (the allow-LAN setting). */
    public static boolean isFeatureEnabled() {
        return getBoolean(R.string.setting_allow_lan_key, false);
    }

    /** The user's encrypted DNS servers, or null when none is stored. */
    public static List<String> overrideEncryptedDnsServers() {
        Set<String> servers = getPreferences().getStringSet(
                AppHolder.getContext().getString(R.string.setting_override_encrypted_dns_v2_key), null);
        return servers == null ? null : new ArrayList<>(servers);
    }

    /** The stored DNS mode, one of {@link #getTunOptionValues()}. */
    public static String getDnsMode() {
        return getPreferences().getString(AppHolder.getContext().getString(R.string.pref_key_dns_mode), getTunOptionValues()[0]);
    }

    /** The port of the shared DNS server that resolves directly. */
    public static int getDnsPortDirect() {
        return Integer.parseInt(getPreferences().getString("dns_port_direct", "1053"));
    }

    /** The port of the shared DNS server that resolves through the proxy. */
    public static int getDnsPortProxy() {
        return Integer.parseInt(getPreferences().getString("dns_port_proxy", "1054"));
    }

    /** Whether the app list applies (on by default). */
    public static boolean isPerAppProxyEnabled() {
        return getPreferences().getBoolean("bypass_list_enabled", true);
    }

    /** Whether the listed apps bypass the VPN (the black list); otherwise only they use it (the white list). */
    public static boolean isPerAppBypassMode() {
        return !getPreferences().getBoolean("using_white_list_mode", false);
    }

    /** The black list when {@code bypass}, else the white list, as a copy. */
    public static Set<String> getPerAppPackages(boolean bypass) {
        return new HashSet<>(getPreferences().getStringSet(bypass ? "black_list" : "white_list", Collections.emptySet()));
    }

    public static boolean isIpv6Enabled() {
        return getBoolean(R.string.pref_key_ipv6_enable, false);
    }

    /** The user's DNS servers: the encrypted DNS list. */
    public static List<String> getCustomDnsServers() {
        List<String> servers = overrideEncryptedDnsServers();
        return servers == null ? new ArrayList<>() : servers;
    }

    /** The tunnel's address range; null for the default. */
    public static String getIpRange() {
        return getPreferences().getString("ip_range", null);
    }

    public static boolean isSniffingEnabled() {
        return getPreferences().getBoolean("sniffing_enabled", false);
    }

    public static boolean isMitmEnabled() {
        return getPreferences().getBoolean("mitm_enabled", false);
    }

    public static int getMtu() {
        return getPreferences().getInt(AppHolder.getContext().getString(R.string.pref_key_mtu), 32000);
    }

    public static boolean isDebugLoggingEnabled() {
        return getPreferences().getBoolean("debug_logging_enabled", false);
    }

    /** Configuration text the engine appends to its own. */
    public static String getExtraConfig() {
        return getPreferences().getString("extra_config", "");
    }
}
