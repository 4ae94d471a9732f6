/*
 * Leanback guided step that asks for a URL in one editable action and has an OK button. Finishing
 * the edit moves focus to OK. Clicking OK with a non-blank trimmed URL returns it as the "url"
 * extra with RESULT_OK and closes the activity.
 */
package fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import com.ixtetro.R

/** Asks for a profile's URL; ImportProfileActivity returns it as the "url" extra. */
class ImportProfileFragment : GuidedStepSupportFragment() {

    override fun onCreateGuidance(savedInstanceState: Bundle?) = GuidanceStylist.Guidance(
        getString(R.string.import_profile_title), getString(R.string.import_profile_description), null, null
    )

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(
            GuidedAction.Builder(requireContext()).id(ACTION_URL).title(R.string.import_profile_url)
                .descriptionEditable(true).descriptionEditInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
                .build()
        )
        actions.add(GuidedAction.Builder(requireContext()).clickAction(GuidedAction.ACTION_ID_OK).build())
    }

    override fun onGuidedActionEditedAndProceed(action: GuidedAction): Long {
        // ACTION_ID_OK moves focus to the OK button after the URL is edited; ACTION_ID_CURRENT
        // keeps focus where it is.
        return if (action.id == ACTION_URL) GuidedAction.ACTION_ID_OK else GuidedAction.ACTION_ID_CURRENT
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        if (action.id == GuidedAction.ACTION_ID_OK) {
            val url = findActionById(ACTION_URL)?.description?.toString()?.trim()
            // A blank URL leaves the step open and sets no result.
            if (url.isNullOrEmpty()) {
                return
            }
            requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("url", url))
            requireActivity().finish()
        }
    }

    companion object {
        const val ACTION_URL = 1L
    }
}
