package com.app.ui.listener

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.DropDownPreference
import androidx.preference.Preference
import W1.VpnLauncher
import W1.VpnState
import com.ixtetro.R
import com.ixtetro.ui.fragment.SettingsFragment
import java.util.Locale

/** The allow-LAN switch: the VPN's listen address changes with it, so a running VPN restarts. */
object AllowLanClickListener : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        if (VpnState.running.value == true) {
            VpnLauncher.restart(preference.context)
        }
        return true
    }
}

/** Opens the guide to keeping the app alive on this device's make. */
object DoNotKillMyAppClickListener : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        val context = preference.context
        val url = context.getString(R.string.dont_kill_my_app_url) + Build.MANUFACTURER.lowercase(Locale.ROOT)
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        return true
    }
}

/** Writes feedback: an e-mail whose subject names the app and the device. */
class FeedbackClickListener(private val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        val subject = fragment.getString(R.string.feedback_subject_template,
            fragment.getString(R.string.app_name), Build.MODEL, Build.VERSION.RELEASE)
        fragment.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, subject))
        return true
    }
}

/** Applies the chosen theme (the value is an AppCompatDelegate night mode). */
object ThemeChangeListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        AppCompatDelegate.setDefaultNightMode(newValue.toString().toInt())
        return true
    }
}

/** Applies the chosen language ("default" = the system's) and shows the screen in it. */
class LocaleChangeListener(
    private val preference: DropDownPreference,
    private val fragment: SettingsFragment,
) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(changed: Preference, newValue: Any?): Boolean {
        if (newValue == preference.value) return true
        val activity = fragment.requireActivity()
        applyLocale(newValue.toString(), activity.applicationContext.resources, activity.resources)
        activity.recreate()
        return true
    }

    companion object {
        /** Makes the language [tag] ("default" = the system's) the default one and that of [resourcesList]. */
        @JvmStatic
        fun applyLocale(tag: String, vararg resourcesList: Resources) {
            val locale = if (tag == "default") Resources.getSystem().configuration.locales[0] else Locale.forLanguageTag(tag)
            Locale.setDefault(locale)
            for (resources in resourcesList) {
                val configuration = Configuration(resources.configuration).apply { setLocale(locale) }
                @Suppress("DEPRECATION")
                resources.updateConfiguration(configuration, resources.displayMetrics)
            }
        }
    }
}
