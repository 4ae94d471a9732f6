package util

import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.ixtetro.R
import com.ixtetro.base.resourceString
import com.ixtetro.core.common.AppPrefs

/** The stored DNS-over-HTTPS override, "" when none. */
fun currentOverrideDoH(): String =
    AppPrefs.getPreferences().getString(resourceString(R.string.setting_override_doh_key), "") ?: ""

/** The row that shows [preference] in [fragment]'s list, null when it is not on screen. */
fun findPreferenceView(fragment: PreferenceFragmentCompat, preference: Preference): View? {
    val list = fragment.listView ?: return null
    val adapter = list.adapter as? PreferenceGroup.PreferencePositionCallback ?: return null
    val position = adapter.getPreferenceAdapterPosition(preference)
    return list.findViewHolderForAdapterPosition(position)?.itemView
}
