package T1

import androidx.lifecycle.Observer
import com.ixtetro.core.profile.Profile
import com.ixtetro.service.SurfboardVpn

/** Follows the selected profile for the VPN service; tag 0: a running tunnel restarts on a newly selected profile. */
class SelectedProfileObserver(private val tag: Int, private val service: SurfboardVpn) : Observer<Profile?> {
    override fun onChanged(profile: Profile?) {
        when (tag) {
            0 -> if (profile != null && service.isRunning && profile.name != service.profileName) {
                service.restart()
            }
        }
    }
}
