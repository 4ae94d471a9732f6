package W1

import androidx.lifecycle.MutableLiveData

/** The VPN's state as the screens observe it; the VPN service keeps it. */
object VpnState {
    /** True while the VPN runs. */
    @JvmField
    val running = MutableLiveData(false)
}
