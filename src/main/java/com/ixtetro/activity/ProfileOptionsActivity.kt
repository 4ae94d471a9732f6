package com.ixtetro.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.IntentCompat
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.i
import fragment.ProfileOptionsFragment
import model.Profile

class ProfileOptionsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read on every creation, recreation included; a missing "profile" extra throws
        // IllegalArgumentException.
        val profile = requireNotNull(IntentCompat.getParcelableExtra(intent, "profile", Profile::class.java))
        if (savedInstanceState == null) {
            i.h0(this, ProfileOptionsFragment.getInstance(profile))
        }
    }

    class ProfileOptionsContract : ActivityResultContract<Profile, Profile?>() {
        override fun createIntent(context: Context, input: Profile): Intent =
            Intent(context, ProfileOptionsActivity::class.java).putExtra("profile", input)

        /**
         * Null when no result intent comes back or it holds no "profile" extra.
         */
        override fun c(intent: Intent?, resultCode: Int): Profile? =
            intent?.let { IntentCompat.getParcelableExtra(it, "profile", Profile::class.java) }
    }
}
