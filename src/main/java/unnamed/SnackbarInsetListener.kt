package unnamed

import android.view.View
import android.view.ViewTreeObserver
import com.ixtetro.ui.widget.HomeTabLayout

/**
 * Before each draw, puts the layout's snackbar (laid out without gravity) with its bottom on the
 * top of the bottom bar, so the bar never hides it.
 */
class SnackbarInsetListener(private val layout: HomeTabLayout) : ViewTreeObserver.OnPreDrawListener {
    var snackbarView: View? = null

    /** Views this listener moved, with the offset it gave each. */
    val trackedViews = HashMap<View, Int>()

    override fun onPreDraw(): Boolean {
        val view = snackbarView ?: return true
        val offset = layout.height - layout.bottomBarHeight - view.bottom
        if (offset != 0) {
            view.offsetTopAndBottom(offset)
            trackedViews[view] = (trackedViews[view] ?: 0) + offset
        }
        return true
    }

    /** Takes back what was done to [view]. */
    fun release(view: View) {
        trackedViews.remove(view)?.let { view.offsetTopAndBottom(-it) }
    }
}
