package unnamed;

/** The USB permission request that UsbApPermissionReceiver answers; its requester clears it. */
public final class UsbApGlobals {
    public static volatile PendingUsbPermission pendingPermission;

    private UsbApGlobals() {
    }
}
