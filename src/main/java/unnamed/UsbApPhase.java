package unnamed;

import com.ixtetro.R;

/** Phase of the USB access point, as the service publishes it. */
public enum UsbApPhase {
    STOPPED(R.string.usb_ap_phase_stopped),
    STARTING(R.string.usb_ap_phase_starting),
    RUNNING(R.string.usb_ap_phase_running),
    STOPPING(R.string.usb_ap_phase_stopping),
    FAILED(R.string.usb_ap_phase_failed);

    public final int labelRes;

    UsbApPhase(int labelRes) {
        this.labelRes = labelRes;
    }

    /** A session exists in this phase. */
    public boolean isActive() {
        return this == STARTING || this == RUNNING || this == STOPPING;
    }
}
