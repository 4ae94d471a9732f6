package settings

import android.os.Bundle
import android.view.View
import androidx.annotation.XmlRes
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import W1.VpnLauncher
import W1.VpnState

/** A settings screen from the preference XML [preferencesRes]; a change to one of its restart keys restarts a running VPN. */
abstract class BasePreferenceFragment(@XmlRes private val preferencesRes: Int) : PreferenceFragmentCompat() {
    /** String ids of the keys whose change needs the VPN restarted. */
    open fun getRestartVPNPreferenceKeys(): Set<Int> = emptySet()

    val restartListener = Preference.OnPreferenceChangeListener { _, _ ->
        if (VpnState.running.value == true) {
            VpnLauncher.restart(requireContext())
        }
        true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(preferencesRes, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        for (key in getRestartVPNPreferenceKeys()) {
            findPreference<Preference>(getString(key))?.onPreferenceChangeListener = restartListener
        }
    }
}
