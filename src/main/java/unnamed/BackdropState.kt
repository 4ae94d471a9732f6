package unnamed

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import com.google.android.material.appbar.AppBarLayout
import com.ixtetro.ui.widget.BackdropSourceLayout

/** Splits a backdrop area into two regions (filled in); false draws it whole. */
fun interface RegionProvider {
    fun fillRegions(first: Rect, second: Rect): Boolean
}

/** Told when a HomeTabLayout changes its source layout's backdrop padding. */
fun interface ScrollingPaddingListener {
    fun onPaddingChanged()
}

/**
 * The views of a HomeTabLayout's blurred app bar (HomeTabLayout.attachBackdrop), with the
 * backgrounds they had, which come back when the backdrop is switched off.
 */
class BackdropState(
    val appBarLayout: AppBarLayout,
    val headerContent: View,
    val sourceLayout: BackdropSourceLayout,
    val contentContainer: View,
    val scrimColor: Int,
    val regionProvider: RegionProvider?,
) {
    val appBarBackground: Drawable? = appBarLayout.background
    val statusBarForeground: Drawable? = appBarLayout.statusBarForeground
    val headerBackground: Drawable? = headerContent.background
    val sourceClipToPadding: Boolean = sourceLayout.clipToPadding
}
