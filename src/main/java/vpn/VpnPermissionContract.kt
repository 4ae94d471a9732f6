package vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract

/** Asks for the VPN permission (the system's consent screen); true once the app holds it. */
class VpnPermissionContract : ActivityResultContract<Unit, Boolean?>() {
    override fun createIntent(context: Context, input: Unit): Intent = requireNotNull(VpnService.prepare(context))

    /** Already permitted: no screen to show. */
    override fun getSynchronousResult(context: Context, input: Unit): SynchronousResult<Boolean?>? =
        if (VpnService.prepare(context) == null) SynchronousResult(true) else null

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean? = resultCode == Activity.RESULT_OK
}
