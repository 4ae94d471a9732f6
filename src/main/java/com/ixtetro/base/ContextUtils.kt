package com.ixtetro.base

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.ixtetro.log.AppHolder
import kotlin.math.roundToInt

/** The colour the context's theme gives [attr]. */
fun Context.themeColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return value.data
}

fun inflaterOf(view: View): LayoutInflater = LayoutInflater.from(view.context)

/** [dp] density-independent pixels in pixels of the fragment's display. */
fun Fragment.dpToPx(dp: Float): Int = (dp * resources.displayMetrics.density).roundToInt()

/** Duration of the app's screen transitions (the platform's medium animation time). */
fun Fragment.transitionDuration(): Long =
    resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()

fun Fragment.inputMethodManager(): InputMethodManager =
    requireContext().getSystemService(InputMethodManager::class.java)

/** The application context (set by the application when it starts). */
fun appContext(): Context = AppHolder.getContext()

/** The app's string [id]. */
fun resourceString(@StringRes id: Int): String = appContext().getString(id)

/** Whether the paid features are unlocked: no purchase is made in this app, so never. */
fun isFeatureUnlocked(): Boolean = false
