/*
 * Edits an existing hosts entry or adds a new one inside HostsListFragment, which must be this
 * fragment's parent. AddHostBinding wraps the layout's views while a view exists. onViewCreated
 * restores the edited entry by id after recreation, and reload fills the form on first creation.
 * save checks the host name and the comma-separated IP addresses, then writes through hostDao only
 * if the edited entry is unchanged in the database. In every case that passes the checks, it
 * closes the editor through the parent and asks it to prompt a VPN restart.
 */
package com.ixtetro.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.common.net.InetAddresses
import com.ixtetro.R
import com.ixtetro.database.AppDatabase
import com.ixtetro.ui.widget.BackdropAutoCompleteTextView
import com.ixtetro.ui.widget.EditorBackdropCard
import unnamed.Host
import unnamed.SnackbarUtils

/** The views of fragment_add_host. */
class AddHostBinding(view: View) {
    /**
     * The layout's root must be an EditorBackdropCard, or this cast throws.
     */
    val root = view as EditorBackdropCard
    val title: TextView = view.findViewById(R.id.title)
    /** The host name. */
    val inputLayout: TextInputLayout = view.findViewById(R.id.input_layout)
    val input: TextInputEditText = view.findViewById(R.id.input)
    /** The addresses, offering those other entries use; shown when there are any. */
    val autoCompleteLayout: TextInputLayout = view.findViewById(R.id.auto_complete_layout)
    val autoCompleteText: BackdropAutoCompleteTextView = view.findViewById(R.id.auto_complete_text)
    /** The addresses as plain text, shown when there is nothing to offer. */
    val textInputLayout: TextInputLayout = view.findViewById(R.id.text_input_layout)
    val textInput: TextInputEditText = view.findViewById(R.id.text_input)
    val cancel: MaterialButton = view.findViewById(R.id.btn_cancel)
    val save: MaterialButton = view.findViewById(R.id.btn_save)
}

/** Editor of one hosts entry, shown by HostsListFragment in its editor container. */
class AddHostFragment : Fragment(R.layout.fragment_add_host) {
    /** The entry being edited; null adds a new one. */
    var host: Host? = null

    /**
     * Null outside the view's lifetime; reading binding then throws IllegalStateException through
     * checkNotNull.
     */
    private var _binding: AddHostBinding? = null
    val binding: AddHostBinding get() = checkNotNull(_binding)

    /**
     * The cast throws if this fragment is shown under any other parent.
     */
    private val hostsList: HostsListFragment get() = requireParentFragment() as HostsListFragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        _binding = AddHostBinding(view)
        // 0 stands for no entry, because onSaveInstanceState stores an id only when host is set.
        // If the entry was removed in the meantime, firstOrNull leaves host null and the form acts
        // as an add.
        savedInstanceState?.getLong(KEY_HOST_ID, 0L)?.takeIf { it != 0L }?.let { id ->
            host = AppDatabase.getInstance().hostDao().getAll().firstOrNull { it.id == id }
        }
        binding.cancel.setOnClickListener { hostsList.startContainerTransform(false, null) }
        binding.save.setOnClickListener { save() }
        // Only on first creation; after recreation the views keep the user's unsaved text from
        // their own saved state.
        if (savedInstanceState == null) reload()
    }

    override fun onDestroyView() {
        // Dropped so the views are not held after the view is destroyed.
        _binding = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the id is kept; onViewCreated reloads the entry from the database.
        host?.let { outState.putLong(KEY_HOST_ID, it.id) }
    }

    /** Fills the form from [host]. */
    fun reload() {
        // Does nothing while no view exists.
        val binding = _binding ?: return
        val host = host
        val offered = AppDatabase.getInstance().hostDao().getAll()
            .filter { it.id != host?.id }
            .flatMap { splitAddresses(it.addresses) }
            .distinct()
        binding.title.setText(if (host == null) R.string.add_host else R.string.edit_host)
        binding.save.setText(if (host == null) R.string.add else R.string.save)
        binding.input.setText(host?.hostname.orEmpty())
        // Exactly one address field is visible; save reads whichever one is visible.
        binding.autoCompleteLayout.isVisible = offered.isNotEmpty()
        binding.textInputLayout.isVisible = offered.isEmpty()
        binding.autoCompleteText.setAdapter(
            ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, offered))
        // The false argument turns off filtering, so setting the text does not pop up the
        // dropdown.
        binding.autoCompleteText.setText(host?.addresses.orEmpty(), false)
        binding.textInput.setText(host?.addresses.orEmpty())
        // Clears errors left from an earlier failed save.
        for (layout in listOf(binding.inputLayout, binding.autoCompleteLayout, binding.textInputLayout)) {
            layout.error = null
        }
    }

    private fun save() {
        val hostname = binding.input.text.toString().trim()
        val addressLayout = if (binding.autoCompleteLayout.isVisible) binding.autoCompleteLayout else binding.textInputLayout
        val addresses = splitAddresses(addressLayout.editText?.text.toString())
        // The name is trimmed first, so only inner white space or a comma makes it invalid.
        val hostnameValid = hostname.isNotEmpty() && hostname.none { it.isWhitespace() || it == ',' }
        // Guava's isInetAddress only accepts IPv4 or IPv6 literals and does no DNS lookup.
        val addressesValid = addresses.isNotEmpty() && addresses.all(InetAddresses::isInetAddress)
        // Both errors are set before returning, so the user sees every problem at once.
        binding.inputLayout.error = if (hostnameValid) null else getString(R.string.host_name_invalid)
        addressLayout.error = if (addressesValid) null else getString(R.string.host_address_invalid)
        if (!hostnameValid || !addressesValid) return

        val dao = AppDatabase.getInstance().hostDao()
        val stored = dao.getAll()
        val original = host
        // If the entry loaded earlier no longer equals any stored one, it was changed or removed
        // elsewhere. Nothing is written, but the editor still closes below.
        if (original != null && original !in stored) {
            SnackbarUtils.show(hostsList.binding.backdropRoot, R.string.host_entry_changed)
        } else if (original == null) {
            dao.insert(Host().apply {
                this.hostname = hostname
                // Stored in normal form: trimmed, with no empty items, joined by commas without
                // spaces.
                this.addresses = addresses.joinToString(",")
                // One past the highest position, so the new entry goes last. Positions 0, 1, 4
                // give 5; an empty table gives -1 + 1 = 0.
                position = (stored.maxOfOrNull { it.position } ?: -1) + 1
            })
        } else {
            dao.update(Host().apply {
                // Keeping id and position makes the update hit the same row and leaves its place
                // in the list unchanged.
                id = original.id
                position = original.position
                this.hostname = hostname
                this.addresses = addresses.joinToString(",")
            })
        }
        hostsList.startContainerTransform(false, null)
        hostsList.promptRestartVpn()
    }

    private companion object {
        const val KEY_HOST_ID = "host_id"

        /**
         * Splits on commas, trims each part and drops empty ones; blank text gives an empty list,
         * which fails the check in save.
         */
        fun splitAddresses(text: String): List<String> =
            text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
