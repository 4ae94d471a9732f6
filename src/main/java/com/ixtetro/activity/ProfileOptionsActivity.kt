/*
 * Opens the options guided step for one Profile passed in the "profile" extra. It also defines a
 * contract that sends a Profile in and reads a Profile back from the same extra of the returned
 * intent.
 */
package com.ixtetro.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import fragment.ProfileOptionsFragment
import com.ixtetro.core.profile.Profile
import F.IntentExtras

class ProfileOptionsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The profile is read before the saved-state check, so it is required on every creation. A
        // null lookup makes requireNotNull throw IllegalArgumentException.
        val profile = requireNotNull(IntentExtras.get(intent, "profile", Profile::class.java))
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, ProfileOptionsFragment.getInstance(profile), android.R.id.content)
        }
    }

    class ProfileOptionsContract : ActivityResultContract<Profile, Profile?>() {
        override fun createIntent(context: Context, input: Profile): Intent =
            Intent(context, ProfileOptionsActivity::class.java).putExtra("profile", input)

        override fun parseResult(resultCode: Int, intent: Intent?): Profile? =
            intent?.let { IntentExtras.get(it, "profile", Profile::class.java) }
    }
}
