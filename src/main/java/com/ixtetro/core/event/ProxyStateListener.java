package com.ixtetro.core.event;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.ixtetro.log.AppHolder;

/** The VPN's state broadcasts: the service and the screens send and receive them through this class. */
public abstract class ProxyStateListener extends BroadcastReceiver {
    public static final String ACTION_RESTART_VPN = "com.ixtetro.action.RESTART_VPN";

    /** Asks the running VPN service to restart (so it reads the changed settings). */
    public static void restartVpn() {
        AppHolder.getContext().sendBroadcast(
                new Intent(ACTION_RESTART_VPN).setPackage(AppHolder.getContext().getPackageName()));
    }
}
