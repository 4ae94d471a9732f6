package com.ixtetro.core.common;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.ixtetro.log.AppHolder;

/**
 * The app's preferences (design.md §2). Only the members the status cards call.
 */
public final class AppPrefs {
    private AppPrefs() {
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppHolder.getContext());
    }

    /** "global", "direct" or "rule_based", the values the VPN services read. */
    public static String getOutboundMode() {
        return getPreferences().getString("outbound_mode", "rule_based");
    }
}
