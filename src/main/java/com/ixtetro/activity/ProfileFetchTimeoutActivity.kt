/*
 * Shows the profile-fetch-timeout guided step as the root content, adding it only when there is no
 * saved state so that recreation does not stack a second copy.
 */
package com.ixtetro.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import fragment.ProfileFetchTimeoutFragment

class ProfileFetchTimeoutActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, ProfileFetchTimeoutFragment(), android.R.id.content)
        }
    }
}
