package com.ixtetro.base

import androidx.annotation.StringRes
import com.ixtetro.log.AppHolder

/** The app's format string [id] filled with [args]. */
fun formatResString(@StringRes id: Int, vararg args: Any?): String = AppHolder.getContext().getString(id, *args)
