package internal.main.vpn

import androidx.lifecycle.MutableLiveData

/** Whether the VPN tunnel runs; the VPN service sets it when it starts and stops. */
object TunnelState {
    val state = MutableLiveData(false)
}
