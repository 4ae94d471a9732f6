package unnamed;

/** What a client asks the service to run: the adapter (by device name) and the AP config. */
public final class UsbApRequest {
    public final String deviceName;
    public final UsbApConfig config;

    public UsbApRequest(String deviceName, UsbApConfig config) {
        this.deviceName = deviceName;
        this.config = config;
    }
}
