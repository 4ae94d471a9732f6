package com.ixtetro.core.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixtetro.log.AppHolder;

/**
 * VPN state broadcasts (design.md §2): the running VPN service registers one of these with
 * {@link #intentFilter}; the app tells it through the static senders. Only the outbound-mode
 * message, which the status cards send.
 */
public abstract class ProxyStateListener extends BroadcastReceiver {
    private static final String ACTION_OUTBOUND_MODE_CHANGED = "com.ixtetro.action.OUTBOUND_MODE_CHANGED";
    private static final String EXTRA_OUTBOUND_MODE = "outbound_mode";

    public static final IntentFilter intentFilter = new IntentFilter(ACTION_OUTBOUND_MODE_CHANGED);

    /** Tells the running VPN to route by {@code mode} ("global", "direct" or "rule_based"). */
    public static void switchOutboundMode(String mode) {
        Context context = AppHolder.getContext();
        context.sendBroadcast(new Intent(ACTION_OUTBOUND_MODE_CHANGED)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_OUTBOUND_MODE, mode));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_OUTBOUND_MODE_CHANGED.equals(intent.getAction())) {
            onOutboundModeChanged(context, intent.getStringExtra(EXTRA_OUTBOUND_MODE));
        }
    }

    public void onOutboundModeChanged(Context context, String outboundMode) {
    }
}
