/*
 * Keeps a fixed table of supported USB Wi-Fi adapters, filled once in the static block and keyed
 * by a packed vendor and product id, and uses it to pick out which attached devices are supported.
 * findSupported scans UsbManager's device list and filters it through infoOf; findByName rescans
 * on every call and picks a device by its name.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The USB Wi-Fi adapters the driver supports (res/xml/usb_device_filter.xml lists the same ones)
 * and the attached ones among them.
 */
public final class UsbAdapters {
    /**
     * Entries keep the order of the static block; a second entry with the same id would replace
     * the first.
     */
    public static final Map<Long, AdapterInfo> registry = new LinkedHashMap<>();

    static {
        add(0x0bda, 0x8812, "RTL8812AU");
        add(0x0bda, 0x0811, "RTL8811AU");
        add(0x0bda, 0x0821, "RTL8821AU");
        add(0x0bda, 0x8813, "RTL8814AU");
        add(0x0bda, 0xb812, "RTL8812BU");
        add(0x0bda, 0xb82c, "RTL8822BU");
        add(0x0bda, 0xc811, "RTL8811CU");
        add(0x0bda, 0xc820, "RTL8821CU");
        add(0x0bda, 0xc812, "RTL8812CU");
        add(0x0bda, 0xc82c, "RTL8822CU");
        add(0x0bda, 0xa81a, "RTL8812EU");
        add(0x0e8d, 0x7612, "MT7612U");
    }

    private UsbAdapters() {
    }

    private static void add(int vendorId, int productId, String chip) {
        AdapterInfo info = new AdapterInfo(vendorId, productId, chip);
        registry.put(info.id, info);
    }

    /** The model of a device, or null when it is not a supported adapter. */
    public static AdapterInfo infoOf(UsbDevice device) {
        // Casting to long before the shift keeps a high vendor id out of the sign: vendor 0x8000
        // with product 0x0001 packs to 0x80000001 as a positive long. A lookup hits only when an
        // AdapterInfo's id was packed the same way.
        return registry.get(((long) device.getVendorId() << 16) | device.getProductId());
    }

    /** The attached supported adapters, by device name. */
    public static List<UsbDevice> findSupported(Context context) {
        UsbManager usbManager = context.getSystemService(UsbManager.class);
        List<UsbDevice> devices = new ArrayList<>();
        // Without a UsbManager the result is an empty list.
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (infoOf(device) != null) {
                    devices.add(device);
                }
            }
        }
        // The device list's map has no set order, so sorting by device name gives the same order
        // on every scan.
        Collections.sort(devices, Comparator.comparing(UsbDevice::getDeviceName));
        return devices;
    }

    public static UsbDevice findByName(Context context, String deviceName) {
        for (UsbDevice device : findSupported(context)) {
            if (device.getDeviceName().equals(deviceName)) {
                return device;
            }
        }
        // Null when no supported adapter has this name, for example once it has been detached.
        return null;
    }
}
