package com.ixtetro.base

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.AttrRes

/** The colour the context's theme gives [attr]. */
fun Context.themeColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return value.data
}

fun inflaterOf(view: View): LayoutInflater = LayoutInflater.from(view.context)
