package unnamed

import android.content.Context
import android.content.Intent
import androidx.core.util.PatternsCompat
import com.ixtetro.activity.MainActivity

/** Request codes of the app's pending intents. */
object RequestCodes {
    const val vpnPermission = 1
}

/** Opens the main screen, where the VPN switch asks for the VPN permission. */
@Suppress("UNUSED_PARAMETER")
fun getPermissionGrantIntent(context: Context, grant: Boolean): Intent = Intent(context, MainActivity::class.java)

private val IPV6 = Regex("[0-9a-fA-F:.]+")

/**
 * A hosts entry as the VPN takes it: the host name, lower case, and its addresses.
 *
 * @throws IllegalArgumentException for a name with blanks or commas, or an address that is no IP
 */
fun parseHostEntry(hostname: String, vararg ips: String): Pair<String, List<String>> {
    val name = hostname.trim().lowercase()
    require(name.isNotEmpty() && name.none { it.isWhitespace() || it == ',' }) { "Invalid host name: $hostname" }
    for (ip in ips) {
        require(PatternsCompat.IP_ADDRESS.matcher(ip).matches() || ip.contains(':') && IPV6.matches(ip)) {
            "Invalid address for $hostname: $ip"
        }
    }
    return name to ips.toList()
}
