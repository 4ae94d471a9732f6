package callback

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.ixtetro.fragment.MainFragment

/** The answer of a screen started for the VPN's sake: accepted, the VPN starts as after its permission. */
class VpnServiceResultCallback(private val fragment: MainFragment) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            fragment.serviceCallback.onActivityResult(true)
        }
    }
}
