package unnamed

import android.view.View
import androidx.core.view.updatePadding

/** Keeps [view]'s bottom padding at its layout value plus the current bottom inset. */
class BottomInsetPadding(private val view: View, private val initialBottom: Int) {
    fun update(bottomInset: Int) {
        view.updatePadding(bottom = initialBottom + bottomInset)
    }
}
