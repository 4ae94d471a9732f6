package com.ixtetro.core.common;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.ixtetro.R;
import com.ixtetro.log.AppHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The app's preferences (the default SharedPreferences, the one the settings screens write). */
public final class AppPrefs {
    private AppPrefs() {
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppHolder.getContext());
    }

    /** Whether the app reports its events as toasts (the "show toast messages" setting). */
    public static boolean isToastEnabled() {
        return getPreferences().getBoolean(AppHolder.getContext().getString(R.string.setting_show_toast_key), false);
    }

    public static void showToast(String message) {
        Toast.makeText(AppHolder.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** The user's encrypted DNS servers, or null when none is stored. */
    public static List<String> overrideEncryptedDnsServers() {
        Set<String> servers = getPreferences().getStringSet(
                AppHolder.getContext().getString(R.string.setting_override_encrypted_dns_v2_key), null);
        return servers == null ? null : new ArrayList<>(servers);
    }
}
