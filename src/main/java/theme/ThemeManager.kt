package theme

import android.app.Activity
import com.ixtetro.R

/** Applies the app's theme to an activity before its views are created. */
object ThemeManager {
    @JvmStatic
    fun appTheme(activity: Activity) {
        activity.setTheme(R.style.AppTheme)
    }
}
