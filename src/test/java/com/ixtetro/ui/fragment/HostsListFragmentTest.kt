/*
 * Exercises the hosts editor the way a user reaches it: DnsSettingsFragment is hosted, its hosts
 * preference starts HostsListActivity, and the recorded intent is used to build that activity.
 * Entries are compared as hostname=addresses strings read from the Room DAO (stored) and from the
 * adapter's current list (shown). Saves reach the database at once, while the list catches up
 * later, so TestScreens.waitUntil bridges the gap. setUp resets the database singleton and the VPN
 * flag so each test starts empty and stopped.
 */
package com.ixtetro.ui.fragment

import android.view.View
import androidx.preference.Preference
import androidx.recyclerview.widget.ItemTouchHelper
import com.ixtetro.R
import com.ixtetro.database.AppDatabase
import com.ixtetro.ui.TestScreens
import com.ixtetro.ui.activity.HostsListActivity
import com.ixtetro.ui.fragment.settings.DnsSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.HostsItemTouchCallback
import W1.VpnState

@RunWith(RobolectricTestRunner::class)
class HostsListFragmentTest {
    @Before
    fun setUp() = TestScreens.startApp()

    /** DNS settings → hosts, as the user gets there. */
    private fun openHosts(): HostsListFragment {
        // The settings screen has no route of its own, so TestScreens.host places it in a plain
        // activity.
        val settings = TestScreens.host(DnsSettingsFragment())
        settings.findPreference<Preference>(settings.getString(R.string.setting_hosts_key))!!.performClick()
        // The click only records the start intent; the activity is then built from that same
        // intent.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(HostsListActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(HostsListActivity::class.java, intent).setup().get()
        TestScreens.idle()
        return activity.supportFragmentManager.fragments.single() as HostsListFragment
    }

    private fun stored() = AppDatabase.getInstance().hostDao().getAll().map { "${it.hostname}=${it.addresses}" }

    private fun HostsListFragment.shown() = adapter.currentList.map { "${it.hostname}=${it.addresses}" }

    /** The rows hold the stored entries as they are now (positions too). */
    private fun HostsListFragment.current() = adapter.currentList == AppDatabase.getInstance().hostDao().getAll()

    /**
     * The editor shows either the autocomplete or the plain text field for addresses; whichever is
     * visible receives the text.
     */
    private fun HostsListFragment.saveInEditor(hostname: String, addresses: String) {
        val editor = childFragmentManager.fragments.single() as AddHostFragment
        editor.binding.input.setText(hostname)
        val field = if (editor.binding.autoCompleteLayout.visibility == View.VISIBLE) editor.binding.autoCompleteText else editor.binding.textInput
        field.setText(addresses)
        editor.binding.save.performClick()
        TestScreens.idle()
    }

    @Test
    fun hostsAreAddedEditedReorderedAndDeletedWithUndo() {
        val fragment = openHosts()
        assertEquals(View.VISIBLE, fragment.binding.empty.visibility)

        fragment.binding.add.performClick()
        assertEquals(View.VISIBLE, fragment.binding.addHostContainer.visibility)
        // A hostname with a space is refused, and nothing is stored.
        fragment.saveInEditor("bad host", "1.2.3.4")
        assertEquals(emptyList<String>(), stored())
        fragment.saveInEditor("a.test", "10.0.0.1")
        fragment.binding.add.performClick()
        fragment.saveInEditor("b.test", "10.0.0.2, ::1")
        assertEquals(listOf("a.test=10.0.0.1", "b.test=10.0.0.2,::1"), stored())
        TestScreens.waitUntil { fragment.shown() == stored() }

        // Edit the first row.
        fragment.binding.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val editor = fragment.childFragmentManager.fragments.single() as AddHostFragment
        assertEquals("a.test", editor.binding.input.text.toString())
        fragment.saveInEditor("a.test", "10.0.0.9")
        assertEquals(listOf("a.test=10.0.0.9", "b.test=10.0.0.2,::1"), stored())
        TestScreens.waitUntil { fragment.shown() == stored() }

        // Drag the second row above the first: the order is saved.
        val list = fragment.binding.recyclerView
        // Calls the callback's steps in the order of a drag: pick up row 1, move it onto row 0,
        // drop it.
        val drag = HostsItemTouchCallback(fragment)
        val second = list.findViewHolderForAdapterPosition(1)!!
        drag.onSelectedChanged(second, ItemTouchHelper.ACTION_STATE_DRAG)
        drag.onMove(list, second, list.findViewHolderForAdapterPosition(0)!!)
        drag.clearView(list, second)
        TestScreens.waitUntil { stored() == listOf("b.test=10.0.0.2,::1", "a.test=10.0.0.9") }
        TestScreens.waitUntil { fragment.current() }

        // Delete the first row, then undo.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.delete).performClick()
        TestScreens.waitUntil { stored() == listOf("a.test=10.0.0.9") }
        assertEquals("b.test deleted", TestScreens.snackbarText(list))
        TestScreens.clickSnackbarAction(list)
        // Undo puts b.test back at its old position, ahead of a.test.
        assertEquals(listOf("b.test=10.0.0.2,::1", "a.test=10.0.0.9"), stored())
    }

    @Test
    fun savingOffersToRestartARunningVpn() {
        val fragment = openHosts()
        // With the VPN marked running, a save offers a restart in a snackbar.
        VpnState.running.value = true
        fragment.binding.add.performClick()
        fragment.saveInEditor("a.test", "10.0.0.1")
        assertEquals(fragment.getString(R.string.restart_vpn_to_make_changes_take_effect), TestScreens.snackbarText(fragment.requireView()))
        TestScreens.clickSnackbarAction(fragment.requireView())
        // The snackbar action must send exactly one stop-then-start pair to the VPN.
        TestScreens.waitUntil { TestScreens.restartRequests() == 1 }
    }
}
