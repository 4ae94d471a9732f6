package com.ixtetro.base

import androidx.annotation.StringRes
import com.ixtetro.log.AppHolder

/** The app's string [id]. */
fun resourceString(@StringRes id: Int): String = AppHolder.getContext().getString(id)

/** Whether the paid features are unlocked: no purchase is made in this app, so never. */
fun isFeatureUnlocked(): Boolean = false
