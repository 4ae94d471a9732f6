package W1

import androidx.lifecycle.MutableLiveData
import internal.main.vpn.TunnelState
import kotlinx.coroutines.flow.MutableStateFlow

/** The VPN's state as the screens observe it; the VPN service keeps it. */
object VpnState {
    /** True while the VPN runs. */
    @JvmField
    val running = MutableLiveData(false)

    /** Whether the VPN runs and on which profile; null until the service first starts or stops. */
    @JvmField
    val status = MutableLiveData<VpnStatus>()

    /** [status] for coroutines (the deep link waits on it). */
    @JvmField
    val statusFlow = MutableStateFlow<VpnStatus?>(null)

    /** Publishes a new state; called on the main thread. */
    fun set(newStatus: VpnStatus) {
        running.value = newStatus.isRunning
        TunnelState.state.value = newStatus.isRunning
        status.value = newStatus
        statusFlow.value = newStatus
    }
}

data class VpnStatus(val isRunning: Boolean, val profileName: String?)
