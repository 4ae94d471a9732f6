package adapter

import androidx.lifecycle.Observer
import com.ixtetro.core.profile.Profile
import com.ixtetro.fragment.MainFragment

/** The main screen's profile-list observers, by tag: 1 fills the profiles row (the placeholder when none is stored). */
class ProfilesChanged(private val id: Int, private val fragment: MainFragment) : Observer<List<Profile>> {
    override fun onChanged(profiles: List<Profile>) {
        when (id) {
            1 -> fragment.profilesAdapter.setItems(
                profiles.ifEmpty { listOf(ProfilesAdapter.placeholderItem) }, MainFragment.ProfileDiffCallback()
            )
        }
    }
}
