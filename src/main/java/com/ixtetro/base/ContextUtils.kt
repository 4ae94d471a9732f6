package com.ixtetro.base

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import com.ixtetro.log.AppHolder

/** The colour the context's theme gives [attr]. */
fun Context.themeColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return value.data
}

fun inflaterOf(view: View): LayoutInflater = LayoutInflater.from(view.context)

/** The app's string [id]. */
fun resourceString(@StringRes id: Int): String = AppHolder.getContext().getString(id)

/** Whether the paid features are unlocked: no purchase is made in this app, so never. */
fun isFeatureUnlocked(): Boolean = false
