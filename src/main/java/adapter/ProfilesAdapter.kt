/*
 * Binds each stored Profile into a card, and any other item, such as placeholderItem, into the "no
 * profile" card. The check mark compares the profile's name with "selected_profile_name" in
 * ProfileSettings at bind time, so it changes only when the card is bound again. A long-press
 * listener is set on each bind and removed on unbind or for the placeholder. This way a recycled
 * view never runs the action for a profile it no longer shows.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import com.ixtetro.R
import com.ixtetro.core.profile.Profile
import databinding.ItemCardBinding
import manager.ProfileSettings
import profile.ProfilePlaceholder
import java.text.DateFormat
import java.util.Date

/** The main screen's profiles row: a card per stored profile, the selected one checked. */
class ProfilesAdapter(presenter: ProfilePresenter) : ArrayObjectAdapter(presenter) {

    class ViewHolder(val binding: ItemCardBinding) : Presenter.ViewHolder(binding.root)

    /** A profile's card; a long press runs [action] (its options, through [launcher]). */
    class ProfilePresenter(
        private val launcher: ActivityResultLauncher<Profile>,
        private val action: ProfileItemAction,
    ) : Presenter() {
        /**
         * Keeps the binding in a typed ViewHolder, so binding needs a holder cast but no tag
         * lookup.
         */
        override fun onCreateViewHolder(parent: ViewGroup): ProfilesAdapter.ViewHolder =
            ProfilesAdapter.ViewHolder(ItemCardBinding.inflate(LayoutInflater.from(parent.context), parent))

        override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
            val binding = (viewHolder as ProfilesAdapter.ViewHolder).binding
            if (item is Profile) {
                binding.title.text = item.name
                // Profiles with update info show its URL; others show lastUpdateTime as a local
                // date and time.
                binding.subtitle.text = item.updateInfo?.url
                    ?: DateFormat.getDateTimeInstance().format(Date(item.lastUpdateTime))
                binding.check.visibility =
                    if (item.name == ProfileSettings.preferences.getString("selected_profile_name", null)) View.VISIBLE
                    else View.INVISIBLE
                viewHolder.view.setOnLongClickListener {
                    action(launcher, item)
                    true
                }
            } else {
                binding.title.setText(R.string.no_profile)
                binding.subtitle.setText(R.string.no_profile_add_one)
                binding.check.visibility = View.INVISIBLE
                viewHolder.view.setOnLongClickListener(null)
            }
        }

        override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
            viewHolder.view.setOnLongClickListener(null)
        }
    }

    companion object {
        @JvmField
        val placeholderItem = ProfilePlaceholder()
    }
}
