package unnamed;

/** Why a driver session ended. */
public enum ExitReason {
    NORMAL,
    FAILURE,
    USB_DEVICE_DISCONNECTED
}
