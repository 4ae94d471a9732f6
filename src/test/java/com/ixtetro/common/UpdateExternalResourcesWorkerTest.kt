/*
 * Checks that initialising AppHolder enqueues exactly one unique work named
 * update_external_resources, tagged with UpdateExternalResourcesWorker's class name. Its run must
 * fetch a managed profile's MANAGED-CONFIG URL and replace the stored text, which brings in the
 * proxy New.
 */
package com.ixtetro.common

import androidx.work.WorkManager
import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.core.profile.Profile
import com.ixtetro.log.AppHolder
import com.ixtetro.service.ShadowTunBuilder.Companion.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.http.HttpStandIn

@RunWith(RobolectricTestRunner::class)
class UpdateExternalResourcesWorkerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theAppStartsItAndItUpdatesManagedProfilesFromTheirSource() {
        AppHolder.init(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("update_external_resources").get().single()
        assertTrue(UpdateExternalResourcesWorker::class.java.name in work.tags)
        val standIn = HttpStandIn.start()
        try {
            // The query parameters describe the profile the local server returns; its proxy New is
            // what the wait below looks for, while the stored text only has Old.
            val url = standIn.baseUrl() + "profile?proxy=New&server=127.0.0.1&port=8080&interval=0"
            ProfileManager.getInstance().saveProfile(
                Profile("managed", "#!MANAGED-CONFIG $url interval=0\n[Proxy]\nOld = http, 127.0.0.1, 8080\n[Rule]\nFINAL,Old\n")
            )
            // the periodic work's first run, which the app's start enqueued
            waitFor("the update") { ProfileManager.findProfile("managed")!!.getProxy("New") != null }
        } finally {
            standIn.stop()
        }
    }
}
