package callback

import androidx.activity.result.ActivityResultCallback
import com.ixtetro.core.profile.Profile
import com.ixtetro.fragment.MainFragment
import manager.ProfileDownloader

/** ProfileOptionsActivity's answer: the profile to update from its URL, under its name. */
class ProfileOptionsResultCallback(private val fragment: MainFragment) : ActivityResultCallback<Profile?> {
    override fun onActivityResult(profile: Profile?) {
        val url = profile?.updateInfo?.url ?: return
        ImportProfileResultCallback.download(fragment, ProfileDownloader(url, profile.name))
    }
}
