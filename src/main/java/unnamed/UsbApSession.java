package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.PowerManager;

import org.raldadex.devourer.g;

import java.util.LinkedHashMap;
import java.util.List;

/** One running access point: its driver, the adapter's connection, the wake lock and its clients. */
public final class UsbApSession {
    public final g driver;
    public final UsbDeviceConnection connection;
    public final PowerManager.WakeLock wakeLock;
    public final LinkedHashMap<String, List<String>> clients = new LinkedHashMap<>();
    /** Set by stopSession; the reason reported when the driver then exits normally. */
    public volatile String stopReason;
    public final AdapterInfo adapterInfo;
    public final UsbApConfig apConfig;
    public final UsbDevice usbDevice;

    public UsbApSession(g driver, UsbDeviceConnection connection, PowerManager.WakeLock wakeLock,
            AdapterInfo adapterInfo, UsbApConfig apConfig, UsbDevice usbDevice) {
        this.driver = driver;
        this.connection = connection;
        this.wakeLock = wakeLock;
        this.adapterInfo = adapterInfo;
        this.apConfig = apConfig;
        this.usbDevice = usbDevice;
    }
}
