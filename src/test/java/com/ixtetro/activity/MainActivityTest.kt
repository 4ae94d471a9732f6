/*
 * Resolves the launcher activity from the package's activities, and single() fails unless exactly
 * one matches. It then builds that activity through setup and checks that its main container holds
 * a MainFragment and that a registered presenter has the activity as host.
 */
package com.ixtetro.activity

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.ixtetro.fragment.MainFragment
import registry.PresenterRegistries

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsMainActivityWithItsLayout() {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(intent, 0).single()
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            intent.setClassName(context, info.activityInfo.name)).setup().get()
        assertNotNull(activity.findViewById(com.ixtetro.R.id.main_container))
        assert(activity.supportFragmentManager.findFragmentById(com.ixtetro.R.id.main_container) is MainFragment)
        assert(PresenterRegistries.get(false).presenters.any { it.host === activity })
    }
}
