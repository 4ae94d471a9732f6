package manager

import android.content.SharedPreferences
import androidx.core.content.edit
import com.ixtetro.core.common.AppPrefs

/** Where the selected profile's name is kept ("selected_profile_name", as ProfileManager reads it). */
object ProfileSettings {
    val preferences: SharedPreferences
        get() = AppPrefs.getPreferences()

    fun setSelectedProfileName(name: String) = preferences.edit { putString("selected_profile_name", name) }
}
