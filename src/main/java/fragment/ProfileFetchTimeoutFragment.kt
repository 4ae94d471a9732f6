/*
 * Leanback step that offers fixed download time limits as a radio list, with the current value
 * checked. Each action's id is its number of seconds. A click stores that number under
 * ProfileDownloader's key in AppPrefs and closes the activity.
 */
package fragment

import android.os.Bundle
import androidx.core.content.edit
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import com.ixtetro.R
import com.ixtetro.core.common.AppPrefs
import manager.ProfileDownloader

/** Picks how long a profile download may take (ProfileDownloader's "profile_fetch_timeout", seconds). */
class ProfileFetchTimeoutFragment : GuidedStepSupportFragment() {

    override fun onCreateGuidance(savedInstanceState: Bundle?) = GuidanceStylist.Guidance(
        getString(R.string.profile_fetch_timeout_title), getString(R.string.profile_fetch_timeout_description), null, null
    )

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val current = ProfileDownloader.timeoutSeconds()
        // The shared check set makes the choices exclusive. If the stored value is not one of
        // CHOICES, none is checked.
        for (seconds in CHOICES) {
            actions.add(
                GuidedAction.Builder(requireContext()).id(seconds.toLong())
                    .title(getString(R.string.profile_fetch_timeout_seconds, seconds))
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).checked(seconds == current).build()
            )
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        // The action id is the seconds value, so picking "30" stores 30. The only actions are the
        // choices, so every click saves.
        AppPrefs.getPreferences().edit { putInt(ProfileDownloader.KEY_FETCH_TIMEOUT, action.id.toInt()) }
        requireActivity().finish()
    }

    companion object {
        private val CHOICES = intArrayOf(10, 30, 60, 120)
    }
}
