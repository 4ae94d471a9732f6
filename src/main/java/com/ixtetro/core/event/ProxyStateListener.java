/*
 * Sends and receives the app's VPN state events as broadcasts limited to this app's package. Each
 * static sender builds an intent with one of the private actions, adds extras under fixed keys and
 * sends it through the application context. onReceive maps the action back to a callback and reads
 * the same keys, so a sender and its callback must agree on both. The callbacks do nothing by
 * default, so a receiver overrides only the events it needs.
 */
package com.ixtetro.core.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixtetro.TestResult;
import com.ixtetro.core.SurfboardApplication;
import com.ixtetro.log.AppHolder;

/**
 * The app-wide VPN state broadcasts. Senders are the static methods below; a receiver registered
 * with {@link #INTENT_FILTER} overrides the callbacks it needs.
 */
public abstract class ProxyStateListener extends BroadcastReceiver {
    /**
     * Each action is registered in INTENT_FILTER and matched in onReceive, so a new action needs
     * three things: the constant, the filter entry and a switch case.
     */
    private static final String START_STOP = "com.ixtetro.action.START_STOP_VPN";
    private static final String STARTING = "com.ixtetro.action.VPN_STARTING";
    private static final String STARTED = "com.ixtetro.action.VPN_STARTED";
    private static final String STOPPED = "com.ixtetro.action.VPN_STOPPED";
    private static final String RESTARTED = "com.ixtetro.action.VPN_RESTARTED";
    private static final String PROXY_GROUP_CHANGED = "com.ixtetro.action.PROXY_GROUP_CHANGED";
    private static final String TRAFFIC_UPDATE = "com.ixtetro.action.TRAFFIC_UPDATE";
    private static final String OUTBOUND_MODE_CHANGED = "com.ixtetro.action.OUTBOUND_MODE_CHANGED";
    private static final String PROFILE_UPDATED = "com.ixtetro.action.PROFILE_UPDATED";
    private static final String LATENCY_TESTED = "com.ixtetro.action.LATENCY_TESTED";

    /**
     * It is filled once by the static block below and holds every action that onReceive handles.
     */
    public static final IntentFilter INTENT_FILTER = new IntentFilter();

    static {
        for (String action : new String[] {START_STOP, STARTING, STARTED, STOPPED, RESTARTED, PROXY_GROUP_CHANGED,
                TRAFFIC_UPDATE, OUTBOUND_MODE_CHANGED, PROFILE_UPDATED, LATENCY_TESTED}) {
            INTENT_FILTER.addAction(action);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent with no action cannot match any case, so it is ignored.
        if (action == null) {
            return;
        }
        // Actions outside these cases fall through the switch and do nothing.
        switch (action) {
            case START_STOP:
                onStartStopVpn(context);
                break;
            case STARTING:
                onStarting(context);
                break;
            case STARTED:
                onVpnConnected(context);
                break;
            case STOPPED:
                onVpnDisconnected(context);
                break;
            case RESTARTED:
                onVpnRestarted(context);
                break;
            case PROXY_GROUP_CHANGED:
                // Missing strings arrive as null and a missing reload flag as false. These keys
                // are the ones written by notifyProxyGroupChanged.
                onProxyGroupChanged(context, intent.getStringExtra("profile"), intent.getStringExtra("group"),
                        intent.getStringExtra("proxy"), intent.getBooleanExtra("reload", false));
                break;
            case TRAFFIC_UPDATE:
                // Missing values read as 0. TrafficMonitor supplies the speeds from its per-second
                // samples and the totals from the global counters.
                onTrafficUpdate(context, intent.getLongExtra("up", 0), intent.getLongExtra("down", 0),
                        intent.getLongExtra("up_total", 0), intent.getLongExtra("down_total", 0));
                break;
            case OUTBOUND_MODE_CHANGED:
                onOutboundModeChanged(context, intent.getStringExtra("mode"));
                break;
            case PROFILE_UPDATED:
                onProfileUpdated(context, intent.getStringExtra("profile"));
                break;
            case LATENCY_TESTED:
                // The result is read back under the key that notifyLatencyTested writes it with.
                onLatencyTested(context, intent.getStringExtra("profile"), intent.getStringExtra("proxy"),
                        (TestResult) intent.getParcelableExtra("result"));
                break;
        }
    }

    /** The service is asked to stop (and is started again when the app is set to restart it). */
    public void onStartStopVpn(Context context) {
    }

    public void onStarting(Context context) {
    }

    public void onVpnConnected(Context context) {
    }

    public void onVpnDisconnected(Context context) {
    }

    public void onVpnRestarted(Context context) {
    }

    /** A proxy group of the named profile now selects {@code proxyName}. */
    public void onProxyGroupChanged(Context context, String profileName, String groupName, String proxyName,
            boolean isReload) {
    }

    /** Speeds in bytes per second, totals in bytes. */
    public void onTrafficUpdate(Context context, long upSpeed, long downSpeed, long upTotal, long downTotal) {
    }

    public void onOutboundModeChanged(Context context, String outboundMode) {
    }

    public void onProfileUpdated(Context context, String profileName) {
    }

    public void onLatencyTested(Context context, String profileName, String proxyName, TestResult result) {
    }

    /**
     * Sends only the start-stop action; what stopping does is left to the registered receivers.
     */
    public static void requestStop() {
        send(new Intent(START_STOP));
    }

    /** Restarts the running VPN: it is asked to stop, and the application starts it again once it has stopped. */
    public static void restartVpn() {
        // The flag is set before the stop request goes out, so it is already true when the stop is
        // handled.
        SurfboardApplication.instance.vpnRunning = true;
        requestStop();
    }

    public static void notifyStarting() {
        send(new Intent(STARTING));
    }

    public static void notifyStarted() {
        send(new Intent(STARTED));
    }

    public static void notifyStopped() {
        send(new Intent(STOPPED));
    }

    public static void notifyRestarted() {
        send(new Intent(RESTARTED));
    }

    public static void notifyProxyGroupChanged(String profileName, String groupName, String proxyName, boolean isReload) {
        send(new Intent(PROXY_GROUP_CHANGED).putExtra("profile", profileName).putExtra("group", groupName)
                .putExtra("proxy", proxyName).putExtra("reload", isReload));
    }

    /**
     * TrafficMonitor calls this on each of its once-a-second samples.
     */
    public static void notifyTrafficUpdate(long upSpeed, long downSpeed, long upTotal, long downTotal) {
        send(new Intent(TRAFFIC_UPDATE).putExtra("up", upSpeed).putExtra("down", downSpeed)
                .putExtra("up_total", upTotal).putExtra("down_total", downTotal));
    }

    public static void switchOutboundMode(String outboundMode) {
        send(new Intent(OUTBOUND_MODE_CHANGED).putExtra("mode", outboundMode));
    }

    public static void notifyProfileUpdated(String profileName) {
        send(new Intent(PROFILE_UPDATED).putExtra("profile", profileName));
    }

    public static void notifyLatencyTested(String profileName, String proxyName, TestResult result) {
        send(new Intent(LATENCY_TESTED).putExtra("profile", profileName).putExtra("proxy", proxyName)
                .putExtra("result", result));
    }

    private static void send(Intent intent) {
        Context context = AppHolder.getContext();
        // setPackage limits delivery to this app's own receivers, so the state and traffic values
        // do not reach other apps.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
