package com.ixtetro.common

import androidx.work.ListenableWorker.Result
import app.core.task.ProfileFetchTask
import com.ixtetro.core.event.ProxyStateListener
import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.core.profile.Profile
import com.ixtetro.log.AppHolder
import java.io.IOException
import java.text.ParseException

/**
 * Downloads again each stored profile that names its source ("#!MANAGED-CONFIG url interval=…")
 * once its interval has passed since it was stored, and stores the new text when it parses. A
 * failed download asks for a retry; a text that does not parse leaves the profile as it is.
 */
fun updateExternalResources(): Result {
    var failed = false
    val manager = ProfileManager.getInstance()
    for (profile in manager.profiles) {
        val info = profile.updateInfo ?: continue
        if (System.currentTimeMillis() - profile.lastUpdateTime < info.interval * 1000) continue
        try {
            val text = ProfileFetchTask.download(info.url)
            if (text != profile.content && manager.saveProfile(Profile(profile.name, text))) {
                ProxyStateListener.notifyProfileUpdated(profile.name)
            }
        } catch (e: IOException) {
            AppHolder.error("UpdateExternalResources", "download ${info.url}: $e")
            failed = true
        } catch (e: ParseException) {
            AppHolder.error("UpdateExternalResources", "profile ${profile.name} from ${info.url}: ${e.message}")
        }
    }
    return if (failed) Result.retry() else Result.success()
}
