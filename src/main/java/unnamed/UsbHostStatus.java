package unnamed;

/** Whether the device can act as a USB host (OTG) for an adapter. */
public final class UsbHostStatus {
    public final boolean available;

    public UsbHostStatus(boolean available) {
        this.available = available;
    }
}
