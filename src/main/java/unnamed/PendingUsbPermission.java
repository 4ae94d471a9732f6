package unnamed;

import android.hardware.usb.UsbDevice;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

/** A USB permission request in flight: the device, the token its reply carries, and the answer. */
public final class PendingUsbPermission {
    public final UsbDevice device;
    public final String token;
    public final CompletableDeferred<Boolean> result = CompletableDeferredKt.CompletableDeferred((Job) null);

    public PendingUsbPermission(UsbDevice device, String token) {
        this.device = device;
        this.token = token;
    }
}
