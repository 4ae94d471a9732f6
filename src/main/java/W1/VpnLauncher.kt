package W1

import android.app.Service
import android.content.Context
import android.content.Intent
import com.ixtetro.log.AppHolder
import com.ixtetro.service.SurfboardVpn
import com.ixtetro.ui.service.DeeplinkService
import java.io.File

/** Starts, steers and stops the VPN service; the profile file the service's engine reads. */
object VpnLauncher {
    /** The profile the VPN runs on, as written for the engine before each start. */
    fun configFile(): File = File(AppHolder.getContext().filesDir, "vpn_profile.conf")

    /**
     * Tells the running VPN service that [proxy] is now chosen in [group] of [profile]; [notify]
     * broadcasts the change once the engine follows it.
     */
    fun start(context: Context, service: Class<out Service>, profile: String, group: String, proxy: String, notify: Boolean) {
        context.startService(
            Intent(context, service).putExtra("profile", profile).putExtra("group", group)
                .putExtra("proxy", proxy).putExtra("notify", notify)
        )
    }

    /** Asks the VPN service to stop and release the tunnel. */
    fun stop(context: Context) {
        context.startService(Intent(context, SurfboardVpn::class.java).putExtra("start", false))
    }

    /**
     * Restarts the VPN on the current settings: it is asked to stop, then the deep link's start
     * builds its config again (the settings, the hosts list, the encrypted DNS servers).
     */
    fun restart(context: Context) {
        stop(context)
        context.startService(Intent(context, DeeplinkService::class.java).putExtra("ssp", "///start"))
    }
}
