package adapter

import androidx.activity.result.ActivityResultLauncher
import com.ixtetro.core.profile.Profile

/** What a long press on a profile card does, by tag: 0 opens the profile's options. */
class ProfileItemAction(private val id: Int) : (ActivityResultLauncher<Profile>, Profile) -> Unit {
    override fun invoke(launcher: ActivityResultLauncher<Profile>, profile: Profile) {
        when (id) {
            0 -> launcher.launch(profile)
        }
    }
}
