package unnamed

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import com.google.android.material.shape.MaterialShapeDrawable

object ViewUtils {
    /** The colour [view]'s background is filled with, or [fallback] when it has none to tell. */
    @JvmStatic
    fun resolveBackgroundColor(view: View, fallback: Int): Int = when (val background = view.background) {
        is ColorDrawable -> background.color
        is MaterialShapeDrawable -> background.fillColor?.defaultColor ?: fallback
        else -> fallback
    }

    /** Whether [view] can draw a blurred backdrop (RenderNode and RenderEffect, API 31). */
    @JvmStatic
    fun supportsBlur(view: View): Boolean = Build.VERSION.SDK_INT >= 31
}
