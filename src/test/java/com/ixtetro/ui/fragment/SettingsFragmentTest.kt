/*
 * Checks SettingsFragment as hosted by SettingActivity: its rows restart a running VPN, open
 * outside activities, switch the night mode and show the version, and the chosen theme and
 * language are applied again when the application's onCreate runs. Theme and locale are
 * process-wide, so tests may change them, and tearDown puts both back to the locale captured when
 * the test instance was built and the follow-system night mode.
 */
package com.ixtetro.ui.fragment

import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.DropDownPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.ixtetro.R
import com.ixtetro.activity.SettingActivity
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.ui.TestScreens
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.findPreferenceView
import W1.VpnState

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * Captured per test instance before any test changes it, so tearDown can restore the JVM
     * default locale.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() = TestScreens.startApp()

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        // Tests set MODE_NIGHT_YES; resetting it keeps the next test from starting in dark mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    // Started directly: its route (MainFragment's settings action) comes with the main screen.
    private fun settings(): SettingsFragment {
        // setup() takes the activity to resumed and idle() flushes pending fragment work, after
        // which the activity must hold exactly one fragment.
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        TestScreens.idle()
        return activity.supportFragmentManager.fragments.single() as SettingsFragment
    }

    /**
     * Looks a preference up by its string-resource key; the !! makes a missing key fail the test
     * at once.
     */
    private fun <T : Preference> SettingsFragment.pref(key: Int): T = findPreference(getString(key))!!

    @Test
    fun settingsScreenRowsDoTheirJobs() {
        val fragment = settings()
        val app = shadowOf(RuntimeEnvironment.getApplication())

        // The VPN is marked running first, so toggling a restart key must ask for exactly one
        // restart.
        VpnState.running.value = true
        fragment.pref<SwitchPreferenceCompat>(R.string.setting_allow_lan_key).performClick()
        assertTrue(fragment.pref<SwitchPreferenceCompat>(R.string.setting_allow_lan_key).isChecked)
        assertEquals(1, TestScreens.restartRequests())

        fragment.pref<Preference>(R.string.setting_do_not_kill_my_app_key).performClick()
        val guide = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, guide.action)
        assertTrue(guide.dataString!!.startsWith(fragment.getString(R.string.dont_kill_my_app_url)))

        fragment.pref<Preference>(R.string.setting_feedback_key).performClick()
        assertEquals("mailto:", app.nextStartedActivity.dataString)

        val theme = fragment.pref<DropDownPreference>(R.string.setting_app_theme_key)
        // callChangeListener returns true when the listener accepts the value; the value "2" is
        // expected to select MODE_NIGHT_YES.
        assertTrue(theme.callChangeListener("2"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The theme row keeps the shared element's name.
        assertEquals("shared_element_end_root", findPreferenceView(fragment, theme)!!.transitionName)

        assertEquals("2.4.8 (Build 91)", fragment.pref<Preference>(R.string.setting_version_key).summary)
    }

    @Test
    fun theChosenThemeAndLanguageComeBackWhenTheAppStarts() {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the values are stored before onCreate reads them.
        AppPrefs.getPreferences().edit().putString(app.getString(R.string.setting_app_theme_key), "2")
            .putString(app.getString(R.string.setting_app_locale_key), "de").commit()
        // Calling onCreate again runs the start-up path that reads the stored theme and locale, on
        // the same application object.
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The German string shows that the stored locale "de" reached the application's resources.
        assertEquals("Systemstandard", app.getString(R.string.default_locale))
    }

    @Test
    fun languageListComesFromTheTranslationsAndApplies() {
        val fragment = settings()
        val language = fragment.pref<DropDownPreference>(R.string.setting_app_locale_key)
        assertEquals("default", language.entryValues[0])
        assertEquals(fragment.getString(R.string.default_locale), language.entries[0])
        // One entry per translation: the base strings and values-de.
        assertEquals(listOf("default", "de"), language.entryValues.map { it.toString() })

        assertTrue(language.callChangeListener("de"))
        // Accepting "de" also changes the JVM default locale, which is why tearDown restores it.
        assertEquals("de", Locale.getDefault().language)
        assertEquals("Systemstandard", RuntimeEnvironment.getApplication().getString(R.string.default_locale))
    }
}
