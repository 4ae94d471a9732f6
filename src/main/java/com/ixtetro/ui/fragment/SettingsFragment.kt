/*
 * Builds the settings screen from R.xml.fragment_settings and, once the view exists, attaches
 * click and change listeners to preferences found by their string-resource keys. Each lookup uses
 * a safe call, so a key missing from the XML just skips its listener. The locale drop-down is
 * filled at runtime from the app's asset locales, with a leading default entry.
 */
package com.ixtetro.ui.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.preference.DropDownPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.app.ui.listener.AllowLanClickListener
import com.app.ui.listener.DoNotKillMyAppClickListener
import com.app.ui.listener.FeedbackClickListener
import com.app.ui.listener.LocaleChangeListener
import com.app.ui.listener.ThemeChangeListener
import com.ixtetro.R
import java.util.Locale

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.fragment_settings, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findPreference<SwitchPreferenceCompat>(getString(R.string.setting_allow_lan_key))?.onPreferenceClickListener = AllowLanClickListener
        findPreference<Preference>(getString(R.string.setting_do_not_kill_my_app_key))?.onPreferenceClickListener = DoNotKillMyAppClickListener
        findPreference<Preference>(getString(R.string.setting_feedback_key))?.onPreferenceClickListener = FeedbackClickListener(this)

        findPreference<DropDownPreference>(getString(R.string.setting_app_theme_key))?.onPreferenceChangeListener = ThemeChangeListener
        findPreference<DropDownPreference>(getString(R.string.setting_app_locale_key))?.also {
            val context = it.context
            // One copy of the current configuration is reused for every locale, so the loop never
            // changes the context's own resources.
            val configuration = Configuration(context.resources.configuration)
            // k1 keeps the chosen locales in order; k2 holds the locale_key strings seen so far
            // and is seeded with "default", so a locale whose resources report that key is
            // skipped.
            val k1 = ArrayList<Locale>()
            val k2 = HashSet<String?>()
            k2.add("default")
            // Keep one locale per distinct translation of the app
            context.assets.locales.forEach { tag ->
                val locale = Locale.forLanguageTag(tag)
                configuration.setLocale(locale)
                // Resolving locale_key under each locale shows which translation would be loaded.
                // Locales that fall back to the same resources give the same key, so only the
                // first is kept; for example, if two English variants both resolve to one English
                // translation, only the first survives.
                val localeCode = context.createConfigurationContext(configuration)
                    .getString(R.string.locale_key)
                if (k2.add(localeCode)) {
                    k1.add(locale)
                }
            }

            // Each array gets its extra item at index 0, so entries and entryValues stay aligned
            // and position i in one labels position i in the other.
            it.entries = k1.map { it.displayName }.toMutableList().apply {
                add(0, this@SettingsFragment.getString(R.string.default_locale))
            }.toTypedArray()
            it.entryValues = k1.map { it.toLanguageTag() }.toMutableList().apply {
                add(0, "default")
            }.toTypedArray()
            it.onPreferenceChangeListener = LocaleChangeListener(it, this)
        }

        // display version info
        findPreference<Preference>(getString(R.string.setting_version_key))?.summary = "2.4.8 (Build 91)"
    }
}
