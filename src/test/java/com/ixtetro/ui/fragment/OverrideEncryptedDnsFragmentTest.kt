/*
 * Drives OverrideEncryptedDnsFragment through one scenario: adding encrypted DNS servers in its
 * child AddEncryptedDnsFragment editor, editing a row, deleting it from the row's popup menu and
 * undoing. Each step is checked in three places: view visibility, the fragment's adapter list and
 * the string set stored in AppPrefs under the v2 override key. The editor helpers must be called
 * only while the editor is open, because editor() expects exactly one child fragment.
 */
package com.ixtetro.ui.fragment

import android.view.View
import android.widget.ListView
import com.ixtetro.R
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.ui.TestScreens
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servers.DohServers

@RunWith(RobolectricTestRunner::class)
class OverrideEncryptedDnsFragmentTest {
    @Before
    fun setUp() = TestScreens.startApp()

    /**
     * Reads the stored set with a null default, so after the last server is deleted the assertion
     * can tell an absent key from an empty set.
     */
    private fun stored(fragment: OverrideEncryptedDnsFragment) = AppPrefs.getPreferences()
        .getStringSet(fragment.getString(R.string.setting_override_encrypted_dns_v2_key), null)

    /**
     * single() throws unless exactly one child fragment is attached, so this works only while the
     * editor is shown.
     */
    private fun OverrideEncryptedDnsFragment.editor() =
        childFragmentManager.fragments.single() as AddEncryptedDnsFragment

    /**
     * Fills the editor, presses Save, lets the main looper run the posted work and returns the
     * snackbar text for the result, which may be null.
     */
    private fun OverrideEncryptedDnsFragment.save(url: String): String? {
        editor().binding.editText.setText(url)
        editor().binding.btnSave.performClick()
        TestScreens.idle()
        return TestScreens.snackbarText(requireView())
    }

    @Test
    fun serversAreAddedEditedAndDeletedWithUndo() {
        // No screen routes here yet: hosted the plainest way.
        val fragment = TestScreens.host(OverrideEncryptedDnsFragment())
        val binding = fragment.binding
        assertEquals(View.VISIBLE, binding.emptyHint.visibility)

        binding.btnAdd.performClick()
        assertEquals(View.VISIBLE, binding.addEncryptedDnsContainer.visibility)
        assertEquals(fragment.getString(R.string.add), fragment.editor().binding.title.text)
        assertEquals(DohServers.globalServers.size, fragment.editor().binding.editText.adapter.count)
        // An ftp scheme is refused with the format error, and the stored set checked below holds
        // only the next save.
        assertEquals(fragment.getString(R.string.setting_override_encrypted_dns_format_error), fragment.save("ftp://dns.test"))
        assertEquals(fragment.getString(R.string.override_encrypted_dns_server_saved), fragment.save(DohServers.globalServers[0]))
        assertEquals(setOf(DohServers.globalServers[0]), stored(fragment))
        assertEquals(listOf(DohServers.globalServers[0]), fragment.adapter.currentList)

        // Suggestions leave out the stored server; a duplicate is refused.
        binding.btnAdd.performClick()
        // The suggestions are the global servers minus the one already stored: with N global
        // servers the adapter holds N - 1.
        assertEquals(DohServers.globalServers.size - 1, fragment.editor().binding.editText.adapter.count)
        assertEquals(fragment.getString(R.string.encrypted_dns_server_existed), fragment.save(DohServers.globalServers[0]))
        fragment.editor().binding.btnCancel.performClick()
        // Cancel closes the editor and hides the mask overlay with it.
        assertEquals(View.GONE, binding.mask.visibility)

        // Edit the row.
        binding.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(fragment.getString(R.string.edit), fragment.editor().binding.title.text)
        assertEquals(DohServers.globalServers[0], fragment.editor().binding.editText.text.toString())
        // Saving in edit mode replaces the entry rather than adding one, so the set holds only the
        // new URL.
        fragment.save("tls://dns.test")
        assertEquals(setOf("tls://dns.test"), stored(fragment))

        // Delete from the row's menu, then undo.
        binding.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.menu).performClick()
        // The row menu is a popup window; its single ListView is taken from the latest popup's
        // content, and item 1 must be Delete.
        val menu = TestScreens.views<ListView>(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).single()
        assertEquals(fragment.getString(R.string.delete), menu.adapter.getItem(1).toString())
        menu.performItemClick(null, 1, menu.adapter.getItemId(1))
        TestScreens.idle()
        // Deleting the only server leaves no stored set, so the read gives the null default, and
        // the empty hint shows again.
        assertEquals(null, stored(fragment))
        assertEquals(View.VISIBLE, binding.emptyHint.visibility)
        // The snackbar's undo action puts the deleted URL back into the stored set.
        TestScreens.clickSnackbarAction(binding.recyclerView)
        assertEquals(setOf("tls://dns.test"), stored(fragment))
    }
}
