package callback

import E1.ViewBindings
import androidx.activity.result.ActivityResultCallback
import com.ixtetro.R
import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.fragment.MainFragment

/** The main screen's VPN permission answers, by tag: 0 starts the VPN on the selected profile once permitted. */
class VpnPermissionCallback(private val id: Int, private val fragment: MainFragment) : ActivityResultCallback<Boolean?> {
    override fun onActivityResult(granted: Boolean?) {
        when (id) {
            0 -> if (granted == true) {
                val context = fragment.context ?: return
                val profile = ProfileManager.getInstance().currentProfile
                if (profile == null) {
                    ViewBindings.showMessage(R.string.no_profile_add_one)
                } else {
                    MainFragment.startVpn(context, profile)
                }
            }
        }
    }
}
