/*
 * Shows the proxies of one proxy group as a four-column Leanback grid, lets the user pick one in a
 * selector group, and runs latency tests for the group. onAttach turns the Key in the host
 * activity's intent into a profile and a group, and onCreate fills the adapter with one Key per
 * proxy name. onViewCreated wires the search orb to latency tests and redraws every cell when the
 * selected profile or VPN status changes. From onViewCreated until onDestroy the fragment is a
 * LatencyTester listener: it redraws single cells on delay results and acts only on group messages
 * tagged with its own instanceId.
 */
package com.ixtetro.fragment

import D1.ProxyAdapter
import E1.ViewBindings
import F.IntentExtras
import H1.ProxyStore
import K1.ProxyItemListener
import W1.VpnLauncher
import W1.VpnState
import Y1.Key
import Y1.ProxyGroupMessage
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.VerticalGridPresenter
import androidx.lifecycle.MediatorLiveData
import com.ixtetro.R
import com.ixtetro.TestResult
import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.core.profile.Profile
import com.ixtetro.core.profile.group.ProxyGroup
import com.ixtetro.log.AppHolder
import com.ixtetro.service.SurfboardVpn
import latency.LatencyTester
import java.util.UUID

class ProxyGroupFragment : VerticalGridSupportFragment(), OnItemViewClickedListener, LatencyTester.Listener {

    lateinit var proxyKey: Key
    lateinit var profile: Profile
    lateinit var proxyGroup: ProxyGroup
    lateinit var proxyAdapter: ProxyAdapter
    /**
     * Random per-instance tag passed to testGroup, so onMessageReceived can tell its own test
     * results from those started elsewhere.
     */
    val instanceId = UUID.randomUUID().toString()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before onCreate, so all lateinit fields are set before use; a missing
        // "data" extra, an unknown profile or a group name absent from the profile each throws
        // here.
        proxyKey = requireNotNull(IntentExtras.get(requireActivity().intent, "data", Key::class.java))
        profile = ProfileManager.findProfile(proxyKey.profileName) as Profile
        proxyGroup = profile.proxyGroups[proxyKey.proxyGroupName]!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = proxyKey.proxyGroupName
        // Large zoom on focus, no dimming; with four columns, ten proxies take three rows.
        val listrowPresenter = VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, false)
        listrowPresenter.numberOfColumns = 4
        listrowPresenter.shadowEnabled = false
        gridPresenter = listrowPresenter

        proxyAdapter = ProxyAdapter(
            ProxyAdapter.Params(
                profile = profile,
                group = proxyGroup,
                itemListener = ProxyItemListener(this)
            )
        )
        adapter = proxyAdapter
        onItemViewClickedListener = this
        val proxies =
            proxyGroup.proxyNames.map { Key(profile.name, proxyGroup.name, it) }
        // Cells keep the group's proxy order, one Key per name.
        proxyAdapter.addAll(0, proxies)
        // The entrance transition is prepared only on first creation and started at the end of
        // onViewCreated.
        if (savedInstanceState == null) {
            prepareEntranceTransition()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LatencyTester.listeners.remove(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The orb tests the latency of the group's proxies; its listener also shows it.
        setOnSearchClickedListener { LatencyTester.testGroup(profile, proxyGroup, instanceId) }
        val searchOrb = titleViewAdapter?.searchAffordanceView as SearchOrbView
        val icon = requireContext().getDrawable(R.drawable.multi_icon)!!
        searchOrb.orbIcon = icon

        // Emits whenever the selected profile or the VPN status changes
        val profileData = MediatorLiveData<Unit>()
        profileData.addSource(ProfileManager.selectedProfile) {
            profileData.value = Unit
        }
        profileData.addSource(VpnState.status) {
            profileData.value = Unit
        }
        profileData.observe(viewLifecycleOwner) {
            // Both sources collapse to Unit, so any change redraws the whole grid; the observer is
            // bound to the view lifecycle and stops with the view.
            proxyAdapter.notifyArrayItemRangeChanged(0, proxyAdapter.size())
        }
        LatencyTester.listeners.add(this)
        startEntranceTransition()
    }

    override fun onDelayChanged(key: Key, delay: TestResult) {
        // Linear scan; every position holding an equal key is redrawn, so a duplicated proxy name
        // updates each of its cells.
        proxyAdapter.unmodifiableList<Key>().forEachIndexed { index, proxyKey ->
            if (proxyKey == key) {
                proxyAdapter.notifyArrayItemRangeChanged(index, 1)
            }
        }
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        item as Key
        AppHolder.info("ProxyGroupFragment", "proxy group ${proxyGroup.name} item ${item.proxyName} clicked")
        // Only selector groups accept a manual choice; other group types just show a message.
        if (proxyGroup is ProxyGroup.Selector) {
            val items = proxyAdapter.unmodifiableList<Key>()
            val clickedPosition = items.indexOf(item)
            // The current choice is read from proxyKey.proxyName, which starts as the proxy named
            // in the intent and is then updated on each click.
            val selectedPosition = items.indexOfFirst { it.proxyName == proxyKey.proxyName }
            // With A, B, C and B selected, clicking B gives 1 == 1 and nothing changes; clicking C
            // gives 2 and 1, so cells 2 and 1 are redrawn.
            if (clickedPosition == selectedPosition) {
                return
            }
            // An index of -1 means the name is not in the adapter, so that redraw is skipped.
            if (clickedPosition != -1) {
                proxyAdapter.notifyArrayItemRangeChanged(clickedPosition, 1)
            }
            if (selectedPosition != -1) {
                proxyAdapter.notifyArrayItemRangeChanged(selectedPosition, 1)
            }
            // Updated before storing, so the next click compares against the new choice.
            proxyKey.proxyName = item.proxyName
            ProxyStore.select(profile.name, proxyGroup.name, item.proxyName)
            // A running VPN is restarted with the new proxy; when it is stopped, only the stored
            // choice changes.
            if (VpnState.running.value == true) {
                VpnLauncher.start(
                    requireContext(),
                    SurfboardVpn::class.java,
                    profile.name,
                    proxyGroup.name,
                    item.proxyName,
                    true
                )
            }
        } else {
            ViewBindings.showMessage(R.string.proxygroup_info_group_only_selector_can_be_clicked)
        }
    }

    override fun onMessageReceived(proxyGroupMessage: ProxyGroupMessage) {
        if (proxyGroupMessage.sourceId == instanceId) {
            ViewBindings.showMessage(R.string.updated)
        }
    }
}
