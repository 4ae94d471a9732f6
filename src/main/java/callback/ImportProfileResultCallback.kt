/*
 * Turns an activity's URL result into a background profile download through the companion's
 * download, which ProfileOptionsResultCallback also calls. The download runs on a worker thread
 * named "downloadProfile", and its outcome is posted to the main thread, where the profile is
 * saved and the list reloaded, or the error is shown.
 */
package callback

import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultCallback
import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.fragment.MainFragment
import manager.ProfileDownloader
import java.io.IOException

/** The URL ImportProfileActivity returns: the profile is downloaded, stored and listed. */
class ImportProfileResultCallback(private val fragment: MainFragment) : ActivityResultCallback<String?> {
    override fun onActivityResult(url: String?) {
        // A null, empty or whitespace-only URL is dropped without any message.
        if (!url.isNullOrBlank()) {
            download(fragment, ProfileDownloader(url))
        }
    }

    companion object {
        /** Downloads off the main thread; stores the profile (its row follows) or shows why not. */
        fun download(fragment: MainFragment, downloader: ProfileDownloader) {
            Thread({
                val result = runCatching { downloader.download() }
                // Saving and showing errors touch the UI, so the result is handled on the main
                // looper rather than on the worker.
                Handler(Looper.getMainLooper()).post {
                    result.onSuccess { profile ->
                        if (ProfileManager.getInstance().saveProfile(profile)) {
                            ProfileManager.getInstance().getProfiles()
                        } else {
                            // A save that returns false is reported as an IOException carrying the
                            // profile's name.
                            MainFragment.showError(fragment, IOException(profile.name), profile.name)
                        }
                    }.onFailure { MainFragment.showError(fragment, it, it.toString()) }
                }
            }, "downloadProfile").start()
        }
    }
}
