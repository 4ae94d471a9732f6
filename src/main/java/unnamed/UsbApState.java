/*
 * Immutable snapshot of the USB access point's state. Each with method returns a new instance with
 * one field replaced, so a holder can publish the new object in place of the old. toBundle
 * flattens it into extras: status travels as its enum name, which UsbApViewModel's callback turns
 * back with UsbApPhase.valueOf, and clients travel only as a count.
 */
package unnamed;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** State of the USB access point: phase, adapter id, SSID, stop reason and message, clients, device. */
public final class UsbApState {
    public final UsbApPhase status;
    public final long id;
    public final String ssid;
    public final String reason;
    public final String message;
    /** Client address to its row: address, MAC, host name. */
    public final Map<String, List<String>> clients;
    public final String deviceName;

    /**
     * Idle default: STOPPED, id 0, no texts, an empty client map and no device.
     */
    public UsbApState() {
        this(UsbApPhase.STOPPED, 0L, null, null, null);
    }

    public UsbApState(UsbApPhase status, long id, String ssid, String reason, String message) {
        // The empty map keeps clients non-null, which toBundle relies on when it calls
        // clients.size().
        this(status, id, ssid, reason, message, Collections.emptyMap(), null);
    }

    public UsbApState(UsbApPhase status, long id, String ssid, String reason, String message,
            Map<String, List<String>> clients, String deviceName) {
        this.status = status;
        this.id = id;
        this.ssid = ssid;
        this.reason = reason;
        this.message = message;
        this.clients = clients;
        this.deviceName = deviceName;
    }

    /**
     * The other fields are passed by reference, so the copy shares the same clients map as the
     * original.
     */
    public UsbApState withStatus(UsbApPhase newStatus) {
        return new UsbApState(newStatus, id, ssid, reason, message, clients, deviceName);
    }

    public UsbApState withClients(Map<String, List<String>> newClients) {
        return new UsbApState(status, id, ssid, reason, message, newClients, deviceName);
    }

    public UsbApState withDeviceName(String newDeviceName) {
        return new UsbApState(status, id, ssid, reason, message, clients, newDeviceName);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("status", status.name());
        bundle.putLong("id", id);
        bundle.putString("ssid", ssid);
        bundle.putString("reason", reason);
        bundle.putString("message", message);
        // Only the number of clients crosses the bundle, not their rows; for example, two entries
        // give 2.
        bundle.putInt("clients", clients.size());
        bundle.putString("deviceName", deviceName);
        return bundle;
    }
}
