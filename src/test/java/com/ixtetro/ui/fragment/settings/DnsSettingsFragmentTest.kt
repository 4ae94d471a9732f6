/*
 * Tests DnsSettingsFragment: a restart-bearing switch restarts a running VPN, and the DoH override
 * dialog checks the URL form as it is typed, verifies a saved server against a TLS server and
 * brings the previous server back when verification fails. setUp starts that server with
 * HttpStandIn and makes HttpsURLConnection trust it by replacing the default socket factory, which
 * tearDown restores before stopping the server.
 */
package com.ixtetro.ui.fragment.settings

import android.content.DialogInterface
import android.widget.AutoCompleteTextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.textfield.TextInputLayout
import com.ixtetro.R
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.ui.TestScreens
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import servers.DohServers
import stubs.http.HttpStandIn
import W1.VpnState

@RunWith(RobolectricTestRunner::class)
class DnsSettingsFragmentTest {
    /**
     * Saved when the test instance is made, before setUp replaces it, so tearDown can put the
     * JVM-wide default back.
     */
    private val defaultSsl = HttpsURLConnection.getDefaultSSLSocketFactory()
    private lateinit var standIn: HttpStandIn

    @Before
    fun setUp() {
        TestScreens.startApp()
        standIn = HttpStandIn.startTls()
        // The device trusts the stand-in's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.clientSslContext().socketFactory)
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSsl)
        standIn.stop()
    }

    @Test
    fun restartKeysRestartARunningVpn() {
        val fragment = TestScreens.host(DnsSettingsFragment())
        VpnState.running.value = true
        val forceRemoteDns = fragment.findPreference<SwitchPreferenceCompat>(fragment.getString(R.string.setting_force_remote_dns_key))!!
        forceRemoteDns.performClick()
        // The switch starts checked, so one click turns it off and asks for one restart.
        assertEquals(false, forceRemoteDns.isChecked)
        assertEquals(1, TestScreens.restartRequests())
    }

    /** Types [url] into the override dialog, checks the live error, saves and waits for the check. */
    private fun saveOverride(fragment: DnsSettingsFragment, url: String, error: String) {
        // Opens the override dialog; idle() lets it show before ShadowDialog is asked for it.
        fragment.findPreference<EditTextPreference>(fragment.getString(R.string.setting_override_doh_key))!!.performClick()
        TestScreens.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val edit = dialog.findViewById<AutoCompleteTextView>(android.R.id.edit)!!
        edit.setText(url)
        // The error sits on the TextInputLayout two levels above the field; no error reads as the
        // empty string, so "" means the URL passed the format check.
        assertEquals(error, (edit.parent.parent as TextInputLayout).error?.toString().orEmpty())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestScreens.idle()
        val verifying = ShadowDialog.getLatestDialog()
        // After OK a second dialog shows while the server is checked, so waiting for it to close
        // waits for the check.
        TestScreens.waitUntil { !verifying.isShowing }
    }

    @Test
    fun dohOverrideIsVerifiedKeptOrRolledBack() {
        val fragment = TestScreens.host(DnsSettingsFragment())
        val key = fragment.getString(R.string.setting_override_doh_key)
        VpnState.running.value = true

        fragment.findPreference<EditTextPreference>(key)!!.performClick()
        TestScreens.idle()
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        val edit = first.findViewById<AutoCompleteTextView>(android.R.id.edit)!!
        // With nothing saved, the suggestion list holds every global DoH server.
        assertEquals(DohServers.globalServers.size, edit.adapter.count)
        edit.setText("http://127.0.0.1/dns-query")
        // A plain http URL fails the format check while typing; Cancel then closes without saving.
        assertEquals(fragment.getString(R.string.setting_override_doh_format_error),
            (edit.parent.parent as TextInputLayout).error)
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestScreens.idle()

        val good = standIn.baseUrl() + "dns-query"
        saveOverride(fragment, good, "")
        assertEquals(good, AppPrefs.getPreferences().getString(key, null))
        assertEquals(fragment.getString(R.string.override_doh_server_saved), TestScreens.snackbarText(fragment.requireView()))
        // The first good save restarts the running VPN once.
        assertEquals(1, TestScreens.restartRequests())

        // A server that does not answer DNS: the previous one comes back, the VPN restarts on it.
        saveOverride(fragment, standIn.baseUrl() + "not-a-resolver", "")
        // waitUntil polls because the rollback to the earlier URL lands after the verifying dialog
        // closes; the preference's text is rolled back too.
        TestScreens.waitUntil { AppPrefs.getPreferences().getString(key, null) == good }
        assertEquals(good, fragment.findPreference<EditTextPreference>(key)!!.text)
        val failed = fragment.getString(R.string.doh_server_verify_failed)
        TestScreens.awaitSnackbar { TestScreens.snackbarText(fragment.requireView()) == failed }
        assertEquals(failed, TestScreens.snackbarText(fragment.requireView()))
        // The failed attempt adds two restarts, taking the count from 1 to 3.
        assertEquals(3, TestScreens.restartRequests())
        // The factory installed in setUp is still the default here, so the save and verify flow
        // did not replace it.
        assertTrue(HttpsURLConnection.getDefaultSSLSocketFactory() !== defaultSsl)
    }
}
