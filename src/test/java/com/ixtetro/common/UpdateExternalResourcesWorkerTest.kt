package com.ixtetro.common

import androidx.startup.InitializationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.core.profile.Profile
import com.ixtetro.log.AppHolder
import com.ixtetro.service.ShadowTunBuilder.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.http.HttpStandIn

@RunWith(RobolectricTestRunner::class)
class UpdateExternalResourcesWorkerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun run(): WorkInfo.State {
        val request = OneTimeWorkRequest.from(UpdateExternalResourcesWorker::class.java)
        val work = WorkManager.getInstance(app)
        work.enqueue(request)
        waitFor("the worker") { work.getWorkInfoById(request.id).get().state.isFinished }
        return work.getWorkInfoById(request.id).get().state
    }

    @Test
    fun updatesManagedProfilesFromTheirSource() {
        AppHolder.init(app)
        // Robolectric creates no content provider by itself: start the manifest's initializer as the system would.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixtetro.androidx-startup")
        val standIn = HttpStandIn.start()
        try {
            val url = standIn.baseUrl() + "profile?proxy=New&server=127.0.0.1&port=8080&interval=0"
            ProfileManager.getInstance().saveProfile(
                Profile("managed", "#!MANAGED-CONFIG $url interval=0\n[Proxy]\nOld = http, 127.0.0.1, 8080\n[Rule]\nFINAL,Old\n")
            )
            assertEquals(WorkInfo.State.SUCCEEDED, run())
            assertNotNull(ProfileManager.findProfile("managed")!!.getProxy("New"))
        } finally {
            standIn.stop()
        }
    }
}
