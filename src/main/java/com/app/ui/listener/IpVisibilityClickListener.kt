package com.app.ui.listener

import android.view.View
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.ui.fragment.PublicIPFragment

/** The public-IP card's title: shows or masks the address and stores the choice. */
class IpVisibilityClickListener(private val fragment: PublicIPFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        view.isActivated = !view.isActivated
        AppPrefs.getPreferences().edit().putBoolean("public_ip_visible", view.isActivated).apply()
        fragment.updateIpText()
    }
}
