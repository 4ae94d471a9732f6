/*
 * The driver session: runs the devourer driver (NativeBridge) as an access point on one USB Wi-Fi
 * adapter whose connection the caller has opened. run blocks until the driver stops; completing d
 * with an ExitReason asks the driver to stop and becomes the session's exit reason. The native
 * side asks for the adapter through onOpen, which hands over this session's connection when the
 * adapter is the one it names.
 */
package org.raldadex.devourer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import java.io.Closeable;

import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

import unnamed.ExitReason;
import unnamed.ExitResult;
import unnamed.UsbApConfig;

public final class g implements Closeable, NativeBridge.HostCallback, NativeBridge.LogCallback {
    /** The stop signal. */
    public final CompletableDeferred<ExitReason> d = CompletableDeferredKt.CompletableDeferred((Job) null);
    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private final long handle;
    private Runnable readyListener;
    private boolean released;

    public g(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
        this.handle = NativeBridge.prepare();
        d.invokeOnCompletion(cause -> {
            NativeBridge.requestStop(handle);
            return Unit.INSTANCE;
        });
    }

    /** Runs the AP with config until it stops; onReady runs once the AP is up. */
    public ExitResult run(UsbApConfig config, Runnable onReady) {
        readyListener = onReady;
        int code = NativeBridge.run(0, new String[0], config.toBytes(device.getDeviceName()), this, this, handle);
        if (d.isCompleted()) {
            return new ExitResult(d.getCompleted(), null);
        }
        return code == 0 ? new ExitResult(ExitReason.NORMAL, null)
                : new ExitResult(ExitReason.FAILURE, "Driver exited with code " + code);
    }

    /** One row per client: address, MAC, host name. */
    public String[][] clients() {
        return NativeBridge.clients();
    }

    public int blockClient(String ipAddress) {
        return NativeBridge.blockClient(handle, ipAddress);
    }

    public int disconnectClient(String ipAddress) {
        return NativeBridge.disconnectClient(handle, ipAddress);
    }

    @Override
    public synchronized void close() {
        if (!released) {
            released = true;
            NativeBridge.release(handle);
        }
    }

    @Override
    public void onReady() {
        readyListener.run();
    }

    @Override
    public boolean onOpen(long handle, int vendorId, int productId, String serial, int busNumber,
            String devicePath, int bulkOutEndpoint) {
        return vendorId == device.getVendorId() && productId == device.getProductId()
                && device.getDeviceName().equals(devicePath) && connection.getFileDescriptor() >= 0;
    }

    @Override
    public void onClose(long handle) {
        // The driver closes the adapter only when told to stop or when the adapter is gone.
        d.complete(ExitReason.USB_DEVICE_DISCONNECTED);
    }

    @Override
    public void onLog(int level, String tag, String message) {
        Log.println(level, tag, message);
    }
}
