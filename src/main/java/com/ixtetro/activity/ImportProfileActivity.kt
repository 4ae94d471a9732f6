/*
 * Shows the profile-import guided step and supplies a launch contract whose output is a URL string
 * read back from the returned intent.
 */
package com.ixtetro.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import fragment.ImportProfileFragment

class ImportProfileActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, ImportProfileFragment(), android.R.id.content)
        }
    }

    class ImportProfileContract : ActivityResultContract<Unit, String?>() {
        override fun createIntent(context: Context, input: Unit): Intent =
            Intent(context, ImportProfileActivity::class.java)

        /**
         * The result code is not checked. Any returned intent yields its "url" extra, and a
         * missing intent or extra yields null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): String? =
            intent?.getStringExtra("url")
    }
}
