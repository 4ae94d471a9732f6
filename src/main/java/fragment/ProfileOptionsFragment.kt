/*
 * Leanback step for one profile, passed in the "profile" argument by getInstance. The guidance
 * shows the profile's name and its update URL, or a local label. The single update action is
 * enabled only when the profile has update info. Clicking it returns the profile with RESULT_OK
 * and closes the activity.
 */
package fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import com.ixtetro.R
import com.ixtetro.core.profile.Profile

/**
 * A profile's options: update it from the URL it was downloaded from (a local profile has none).
 * The choice goes back to the main screen as the "profile" extra.
 */
class ProfileOptionsFragment : GuidedStepSupportFragment() {

    /**
     * Read from the arguments on each access. It throws if the arguments or the profile are
     * missing, so getInstance must be used. The deprecated untyped getParcelable is used.
     */
    @Suppress("DEPRECATION")
    private val profile: Profile
        get() = requireNotNull(requireArguments().getParcelable("profile"))

    override fun onCreateGuidance(savedInstanceState: Bundle?) = GuidanceStylist.Guidance(
        profile.name, profile.updateInfo?.url ?: getString(R.string.profile_options_local), null, null
    )

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // A profile without updateInfo has no URL to update from, so the action is shown disabled.
        actions.add(
            GuidedAction.Builder(requireContext()).id(ACTION_UPDATE).title(R.string.profile_options_update)
                .enabled(profile.updateInfo != null).build()
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        if (action.id == ACTION_UPDATE) {
            // The whole profile goes back as a Parcelable extra, not just its name.
            requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("profile", profile))
            requireActivity().finish()
        }
    }

    companion object {
        const val ACTION_UPDATE = 1L

        @JvmStatic
        fun getInstance(profile: Profile) = ProfileOptionsFragment().apply {
            arguments = Bundle().apply { putParcelable("profile", profile) }
        }
    }
}
