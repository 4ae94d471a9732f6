/*
 * Builds the DNS settings screen. onViewCreated hooks the override-DoH edit text through
 * setupDoHEditText and the hosts entry through onHostsPreferenceClick. The edit text gets a live
 * format check from DohTextWatcher and a dropdown of regional or global servers. Its change
 * listener rejects malformed values and otherwise hands them to verifyDoHResolverUsability. That
 * method restarts the VPN at once, then checks the new resolver in the background. If the check
 * fails, it writes back the old value and restarts again.
 */
package com.ixtetro.ui.fragment.settings

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import com.ixtetro.R
import com.ixtetro.base.appContext
import com.ixtetro.base.resourceString
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.ui.activity.HostsListActivity
import com.ixtetro.vpn.getDNSTimeout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import dns.DohClients
import dns.DohResolver
import dns.DohUrls
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import region.Region
import servers.DohServers
import settings.BasePreferenceFragment
import theme.ThemeManager
import util.currentOverrideDoH
import util.findPreferenceView

/**
 * The annotation keeps code shrinking from removing or renaming this class.
 */
@Keep
class DnsSettingsFragment : BasePreferenceFragment(R.xml.fragment_dns_settings) {
    /**
     * These keys are handed to the base class as the ones whose change restarts the VPN. The
     * override DoH key is absent because its restarts are issued directly in
     * verifyDoHResolverUsability.
     */
    override fun getRestartVPNPreferenceKeys(): Set<Int> = setOf(
        R.string.setting_force_remote_dns_key,
        R.string.setting_auto_fix_dns_poisoning_key,
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The bind listener runs whenever the dialog binds its edit text, so setup happens on each
        // bind.
        val overrideDoHPreference = findPreference<EditTextPreference>(getString(R.string.setting_override_doh_key))
        overrideDoHPreference?.let { preference ->
            preference.setOnBindEditTextListener { editText ->
                setupDoHEditText(preference, this, editText)
            }
        }

        /* Hosts */
        findPreference<Preference>(getString(R.string.setting_hosts_key))?.setOnPreferenceClickListener {
            onHostsPreferenceClick(this, it)
        }
    }

    private fun validateDoHServerFormat(o: Any?): Boolean {
        return if (o == null || o.toString().isEmpty()) {
            true
        } else try {
            val str = o.toString()
            if (str.startsWith("https://"))
                URI.create(str).scheme == "https"
            else false
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    private fun verifyDoHResolverUsability(preference: EditTextPreference, newValue: String, currentValue: String) {
        lifecycleScope.launch {
            // withStarted suspends until the lifecycle is at least STARTED, so no snackbar or
            // dialog is shown while the screen is in the background.
            withStarted {
                // Clearing the value or re-saving the same one skips verification.
                if (newValue.isEmpty() || newValue == currentValue) {
                    Snackbar.make(requireView(), R.string.override_doh_server_saved, Snackbar.LENGTH_SHORT).show()
                } else {
                    // The dialog cannot be cancelled, so it blocks input until dismiss() at the
                    // end of the check.
                    val dialog: AlertDialog = AlertDialog.Builder(requireContext())
                        .setView(R.layout.dialog_verify_doh)
                        .setCancelable(false)
                        .show()
                    launch {
                        val resolver = DohResolver(DohUrls.parse(newValue), getDNSTimeout())
                        resolver.client = DohClients.create(appContext())

                        // verify() runs on the IO dispatcher so the network check stays off the
                        // main thread.
                        val result: Boolean = withContext(Dispatchers.IO) {
                            resolver.verify()
                        }
                        // The resolver's own scope is cancelled once its single check is done.
                        resolver.scope.cancel()

                        // The lifecycle is awaited again because the user may have left during
                        // verification.
                        withStarted {
                            if (result) {
                                Snackbar.make(requireView(), R.string.override_doh_server_saved, Snackbar.LENGTH_SHORT).show()
                            } else {
                                Snackbar.make(requireView(), R.string.doh_server_verify_failed, Snackbar.LENGTH_SHORT).show()

                                // Verification failed: restore the previous server
                                val editor = AppPrefs.getPreferences().edit()
                                // The old value is written to prefs and to preference.text, so the
                                // stored value and the shown value agree after rollback.
                                editor.putString(resourceString(R.string.setting_override_doh_key), currentValue)
                                editor.apply()
                                preference.text = currentValue
                                // The restart below went out with the rejected value: restart
                                // again so a running VPN takes the restored one.
                                restartListener.onPreferenceChange(preference, currentValue)
                            }
                            dialog.dismiss()
                        }
                    }
                }
            }
        }
        // Runs right away, before the launched verification finishes, so the restart sees the new
        // value; a rollback restarts again.
        restartListener.onPreferenceChange(preference, newValue)
    }

    /**
     * Shows or clears the format error on the enclosing TextInputLayout as the user types.
     * text.parent.parent relies on the EditText being nested two levels inside that layout.
     */
    class DohTextWatcher(private val fragment: DnsSettingsFragment, private val text: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (!fragment.validateDoHServerFormat(s)) {
                (text.parent.parent as TextInputLayout).error =
                    fragment.getString(R.string.setting_override_doh_format_error)
            } else {
                (text.parent.parent as TextInputLayout).error = ""
            }
        }
    }

    companion object {
        private fun setupDoHEditText(
            preference: EditTextPreference,
            fragment: DnsSettingsFragment,
            editText: EditText
        ) {
            // Moves the cursor to the end of any existing text.
            editText.setSelection(editText.length())
            editText.addTextChangedListener(DohTextWatcher(fragment, editText))
            (editText as AutoCompleteTextView).setAdapter(
                ArrayAdapter(
                    editText.context,
                    android.R.layout.simple_dropdown_item_1line,
                    if (Region.isRegional()) DohServers.regionalServers else DohServers.globalServers
                )
            )

            // Returning false stops the new value from being saved. currentValue is read before
            // saving, so it still holds the old server used for rollback.
            preference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                val currentValue: String = currentOverrideDoH()
                if (!fragment.validateDoHServerFormat(newValue)) {
                    Snackbar.make(
                        fragment.requireView(),
                        R.string.setting_override_doh_format_error,
                        Snackbar.LENGTH_SHORT
                    ).show()
                    false
                } else {
                    // Returning true right after this call lets the preference save newValue while
                    // verification is still running.
                    fragment.verifyDoHResolverUsability(preference, newValue as String, currentValue)
                    true
                }
            }
        }

        /**
         * The click is always consumed, even when no view is found for the preference. The found
         * view supplies both the context and the transition options for HostsListActivity.
         */
        private fun onHostsPreferenceClick(fragment: DnsSettingsFragment, preference: Preference): Boolean {
            findPreferenceView(fragment, preference)?.let {
                val intent: Intent = Intent(it.context, HostsListActivity::class.java)
                it.context.startActivity(intent, ThemeManager.activityOptions(it))
            }
            return true
        }
    }
}
