/*
 * Shows the two action cards through one presenter. Each item is compared with "add_profile", and
 * any other item gets the settings title, so an unknown item also shows as settings.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter
import com.ixtetro.R
import databinding.ItemCardBinding

/** The main screen's actions row: "add_profile" and "setting". */
class ActionsAdapter(presenter: ActionPresenter) : ArrayObjectAdapter(presenter) {

    class ActionPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val binding = ItemCardBinding.inflate(LayoutInflater.from(parent.context), parent)
            return ViewHolder(binding.root).also { it.view.tag = binding }
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            val binding = viewHolder.view.tag as ItemCardBinding
            // Actions have no selection or subtitle, so both are blanked on each bind.
            binding.check.visibility = View.INVISIBLE
            binding.subtitle.text = null
            binding.title.setText(if (item == "add_profile") R.string.action_add_profile else R.string.action_settings)
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        }
    }
}
