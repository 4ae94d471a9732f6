package com.ixtetro.core;

import com.ixtetro.SurfboardVpnService;
import com.ixtetro.log.AppHolder;

/**
 * Stops the VPN: asks the engine to stop, waits for its loop to end, then stops the service (whose
 * onDestroy releases the rest). Run on its own thread, off the receiver that asked for it.
 */
public class MonitorThread extends Thread {
    private static final long ENGINE_STOP_TIMEOUT_MS = 5000;

    private final SurfboardVpnService service;

    public MonitorThread(SurfboardVpnService service) {
        super("MonitorThread");
        this.service = service;
    }

    @Override
    public void run() {
        Thread engine = service.vpnThread;
        if (engine != null) {
            service.jni_stop(service.nativeHandle);
            try {
                engine.join(ENGINE_STOP_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (engine.isAlive()) {
                AppHolder.error("MonitorThread", "engine did not stop in " + ENGINE_STOP_TIMEOUT_MS + " ms");
            }
        }
        service.stopSelf();
    }
}
