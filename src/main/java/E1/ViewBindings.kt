package E1

import com.ixtetro.core.common.AppPrefs
import com.ixtetro.log.AppHolder

/** Messages shown to the user from anywhere (services included), as toasts. */
object ViewBindings {
    fun showMessage(resId: Int, vararg args: Any?) {
        AppPrefs.showToast(AppHolder.getContext().getString(resId, *args))
    }

    fun showError(message: String) {
        AppPrefs.showToast(message)
    }
}
