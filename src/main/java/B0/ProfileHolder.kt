package B0

import com.ixtetro.core.profile.Profile

/** The profile last handed to the VPN service (the one its profile file holds). */
object ProfileHolder {
    @JvmStatic
    var current: Profile? = null
}
