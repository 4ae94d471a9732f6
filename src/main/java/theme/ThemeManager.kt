package theme

import android.app.Activity
import android.app.ActivityOptions
import android.content.ContextWrapper
import android.os.Bundle
import android.view.View
import com.ixtetro.R

/** Applies the app's theme to an activity before its views are created. */
object ThemeManager {
    @JvmStatic
    fun appTheme(activity: Activity) {
        activity.setTheme(R.style.AppTheme)
    }

    /** Options that start an activity from [view], its root taking the shared element "shared_element_end_root". */
    @JvmStatic
    fun activityOptions(view: View): Bundle? {
        val activity = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull() ?: return null
        return ActivityOptions.makeSceneTransitionAnimation(activity, view, "shared_element_end_root").toBundle()
    }
}
