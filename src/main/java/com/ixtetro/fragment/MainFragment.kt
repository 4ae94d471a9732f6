/*
 * Builds a leanback browse screen with four card rows: a status row holding the VPN switch and the
 * public IP item, the selected profile's proxy group cards, the stored profiles, and an actions
 * row for adding a profile and opening settings. Activity result launchers are registered in
 * onCreate, and the rows are assembled in onViewCreated, where ProfileManager LiveData observers
 * feed the group and profile rows. One click listener dispatches on view holder type or item
 * identity. LatencyTester events rebind only matching group cards. The companion's showError turns
 * failures into a dialog, and startVpn assembles a VpnConfig from preferences and starts the VPN
 * service.
 */
package com.ixtetro.fragment

import adapter.ActionsAdapter
import adapter.CardRowPresenter
import adapter.ProfileItemAction
import adapter.ProfilesAdapter
import adapter.ProfilesChanged
import adapter.ProxyGroupsAdapter
import adapter.StatusAdapter
import B0.ProfileHolder
import E1.ViewBindings
import H1.ProxyStore
import M0.ErrorFormatter
import O1.ProfileSaver
import O1.RuleParser
import W1.BaseVpnService
import W1.VpnLauncher
import W1.VpnState
import Y1.Key
import Y1.ProxyGroupMessage
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.MutableLiveData
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import callback.ImportProfileResultCallback
import callback.ProfileOptionsResultCallback
import callback.SelectedProfileObserver
import callback.VpnPermissionCallback
import callback.VpnServiceResultCallback
import com.ixtetro.activity.ImportProfileActivity
import com.ixtetro.activity.ProfileOptionsActivity
import com.ixtetro.activity.ProxyGroupActivity
import com.ixtetro.activity.SettingActivity
import com.ixtetro.TestResult
import com.ixtetro.base.formatResString
import com.ixtetro.base.resourceString
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.core.profile.Profile
import com.ixtetro.database.AppDatabase
import com.ixtetro.service.SurfboardVpn
import latency.LatencyTester
import manager.ProfileDownloader
import manager.ProfileSettings
import profile.ProfileItem
import profile.ProfilePlaceholder
import vpn.VpnConfig
import vpn.VpnPermissionContract
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

class MainFragment : BrowseSupportFragment(), LatencyTester.Listener {

    /**
     * Launched from the VPN switch when the VPN is not running; its result goes to
     * serviceCallback.
     */
    lateinit var vpnPermissionLauncher: ActivityResultLauncher<Unit>

    /**
     * Its results are handled by a VpnServiceResultCallback that holds this fragment.
     */
    lateinit var vpnServiceLauncher: ActivityResultLauncher<Intent>

    /**
     * Handed to ProfilePresenter so that each profile card can open the options screen for its own
     * Profile.
     */
    lateinit var profileOptionsLauncher: ActivityResultLauncher<Profile>

    /**
     * Launched by the "add_profile" action card; ImportProfileResultCallback receives the result.
     */
    lateinit var importProfileLauncher: ActivityResultLauncher<Unit>

    /**
     * Declared lateinit because its presenter needs profileOptionsLauncher, which exists only
     * after onCreate registers it.
     */
    lateinit var profilesAdapter: ProfilesAdapter

    lateinit var statusData: MutableLiveData<Map<String, String>>

    /**
     * Built at construction so the latency listener methods can reach it. It holds Key items, or
     * the placeholder item until the selected profile is observed.
     */
    val itemsAdapter: ProxyGroupsAdapter = ProxyGroupsAdapter(ProxyGroupsAdapter.ProxyGroupPresenter())

    /**
     * Receives the result of vpnPermissionLauncher.
     */
    val serviceCallback = VpnPermissionCallback(0, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // registerForActivityResult has to run before the fragment is started, so every launcher
        // is created here rather than at click time.
        vpnPermissionLauncher = registerForActivityResult(VpnPermissionContract(), serviceCallback)
        vpnServiceLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), VpnServiceResultCallback(this))
        profileOptionsLauncher = registerForActivityResult(ProfileOptionsActivity.ProfileOptionsContract(), ProfileOptionsResultCallback(this))
        importProfileLauncher =
            registerForActivityResult(ImportProfileActivity.ImportProfileContract(), ImportProfileResultCallback(this))
        // Must come after the options launcher is registered, since the presenter keeps a
        // reference to it.
        profilesAdapter = ProfilesAdapter(
            ProfilesAdapter.ProfilePresenter(
                profileOptionsLauncher,
                ProfileItemAction(0)
            )
        )
        // The badge drawable and brand color style the browse fragment's title and header area.
        val drawable = requireContext().getDrawable(2131230921)
        badgeDrawable = drawable
        val brandColor = Color.parseColor("#1E1F25")
        setBrandColor(brandColor)
        // Headers start hidden. With the back transition enabled, pressing back from the rows can
        // bring them in.
        headersState = HEADERS_HIDDEN
        isHeadersTransitionOnBackEnabled = true
        // The entrance transition is prepared only on first creation. onViewCreated starts it
        // after the rows are in place.
        if (savedInstanceState == null) {
            prepareEntranceTransition()
        }
    }

    override fun onResume() {
        super.onResume()
        // Back from ProxyGroupActivity: the group cards name the proxies chosen there.
        SelectedProfileObserver(this).onChanged(ProfileManager.selectedProfile.value)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listeners collection holds a reference to this fragment from onViewCreated until it is removed
        // here, so the add and the remove must stay paired.
        LatencyTester.listeners.remove(this)
    }

    /**
     * Rows are added in a fixed order: status, proxy groups, profiles, actions. Row 0 is the
     * status row that setSelectedPosition(0) picks.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rowPresenter = SettingsRow()
        rowPresenter.shadowEnabled = false
        val rowsAdapter = ArrayObjectAdapter(rowPresenter)

        val listRowPresenter = StatusAdapter.Presenters(viewLifecycleOwner)
        val settingsAdapter = StatusAdapter(listRowPresenter)
        settingsAdapter.add(StatusAdapter.vpnSwitchItem)
        settingsAdapter.add(StatusAdapter.publicIpItem)
        // Each header id reuses the string resource id of its title, so every row gets a different
        // id.
        rowsAdapter.add(ListRow(HeaderItem(2131886760L, getString(2131886760)), settingsAdapter))

        rowsAdapter.add(ListRow(HeaderItem(2131886762L, getString(2131886762)), itemsAdapter))
        // A null DiffCallback makes setItems replace the whole list and notify a full change. The
        // placeholder stays until SelectedProfileObserver supplies real groups.
        itemsAdapter.setItems(listOf(ProxyGroupsAdapter.placeholderItem), null)
        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed and
        // re-added with the next view.
        ProfileManager.selectedProfile.observe(viewLifecycleOwner, SelectedProfileObserver(this))

        rowsAdapter.add(ListRow(HeaderItem(2131886761L, getString(2131886761)), profilesAdapter))
        // Same placeholder pattern as the group row, replaced when ProfilesChanged receives the
        // profile list.
        profilesAdapter.setItems(listOf(ProfilesAdapter.placeholderItem), null)
        ProfileManager.profiles.observe(viewLifecycleOwner, ProfilesChanged(1, this))
        // Lists the stored profiles (and reads the selected one), which the two observers receive.
        ProfileManager.getInstance().getProfiles()

        val rowHeaderPresenter = ActionsAdapter.ActionPresenter()
        val actionsAdapter = ActionsAdapter(rowHeaderPresenter)
        // Action items are plain strings, matched by equality in ItemClickedListener.
        actionsAdapter.add("add_profile")
        actionsAdapter.add("setting")
        rowsAdapter.add(ListRow(HeaderItem(2131886764L, getString(2131886764)), actionsAdapter))

        // One CardRowPresenter instance renders the header of every row.
        setHeaderPresenterSelector(ItemPresenterSelector())
        adapter = rowsAdapter
        onItemViewClickedListener = ItemClickedListener()
        // With the headers hidden, no header selection brings in the rows: select the first row.
        setSelectedPosition(0)

        LatencyTester.listeners.add(this)
        startEntranceTransition()
    }


    /** A group's latency test ended: its card may show another choice. */
    override fun onMessageReceived(proxyGroupMessage: ProxyGroupMessage) {
        // Every item is scanned, and non-Key items such as the placeholder are skipped. Each match
        // is rebound, so two equal group entries would both refresh.
        itemsAdapter.unmodifiableList<Any>().forEachIndexed { index, item ->
            if (item is Key && item.profileName == proxyGroupMessage.profileName
                && item.proxyGroupName == proxyGroupMessage.proxyGroupName) {
                itemsAdapter.notifyArrayItemRangeChanged(index, 1)
            }
        }
    }

    /**
     * The card is found by Key equality, the same test ProxyDiffCallback uses for sameness, and
     * only that position is rebound.
     */
    override fun onDelayChanged(key: Key, delay: TestResult) {
        itemsAdapter.unmodifiableList<Any>().forEachIndexed { index, item ->
            if (item == key) {
                itemsAdapter.notifyArrayItemRangeChanged(index, 1)
            }
        }
    }

    /**
     * Branches are tested top to bottom and the first match wins. Profile clicks are recognised by
     * view holder type, and all other cards by the clicked item itself.
     */
    inner class ItemClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder, item: Any,
            rowViewHolder: RowPresenter.ViewHolder, row: Row
        ) {
            when {
                itemViewHolder is ProfilesAdapter.ViewHolder -> {
                    if (item is Profile) {
                        profilesAdapter.apply {
                            // The old position comes from the name stored under
                            // "selected_profile_name". It is -1 when no name is stored or no
                            // listed profile has that name.
                            val oldPosition = unmodifiableList<Any>().indexOfFirst {
                                (it as ProfileItem).name() ==
                                        ProfileSettings.preferences.getString("selected_profile_name", null)
                            }
                            val newPosition = unmodifiableList<Any>().indexOf(item)

                            // Example: the list is [A, B, C] with A stored, and C is clicked. Old
                            // is 0 and new is 2, so C is saved and selected, its check is shown,
                            // and index 0 is rebound. Clicking A again saves nothing but still
                            // rebinds index 0.
                            if (newPosition != oldPosition) {
                                ProfileSettings.setSelectedProfileName(item.name)
                                ProfileManager.getInstance().selectProfile(item.name)
                                // The check mark is set directly on the clicked holder instead of
                                // notifying its position.
                                itemViewHolder.binding.check.visibility = View.VISIBLE
                            }

                            if (oldPosition != -1) {
                                notifyArrayItemRangeChanged(oldPosition, 1)
                            }
                        }
                    }
                    if (item is ProfilePlaceholder) {
                        ViewBindings.showMessage(2131886295)
                    }
                }

                // The Key travels to ProxyGroupActivity as the "data" extra, and the activity is
                // started from the card view's context.
                item is Key -> {
                    val context = itemViewHolder.view.context
                    Intent(context, ProxyGroupActivity::class.java).putExtra("data", item).run { context.startActivity(this) }
                }

                item == StatusAdapter.vpnSwitchItem -> {
                    // A null running value counts as not running, so the click asks for
                    // permission.
                    if (VpnState.running.value == true) {
                        VpnLauncher.stop(itemViewHolder.view.context)
                    } else {
                        try {
                            // ActivityNotFoundException is caught here because no activity may
                            // handle the permission request. The user then gets a message instead
                            // of a crash.
                            vpnPermissionLauncher.launch(Unit)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                            ViewBindings.showMessage(2131886799)
                        }
                    }
                }

                item == StatusAdapter.publicIpItem -> {
                    // The cast assumes the public IP item is always bound by StatusAdapter's
                    // ItemPresenter.
                    val viewHolder = itemViewHolder as StatusAdapter.ItemPresenter.ViewHolder

                    // With a default of false, the first click ever stores true.
                    val prev = AppPrefs.getPreferences().getBoolean("public_ip_visible", false)

                    AppPrefs.getPreferences().edit {
                        putBoolean("public_ip_visible", !prev)
                    }
                    // The order is: write the preference, update the holder state, animate the
                    // start-side icon, then reload.
                    viewHolder.updateState(false)

                    // Index 0 of compoundDrawablesRelative is the start drawable. It may be the
                    // compat or the platform animated class, and any other type throws
                    // IllegalStateException.
                    when (val drawable = viewHolder.binding.label.compoundDrawablesRelative[0]) {
                        is AnimatedVectorDrawableCompat -> drawable.start()
                        is AnimatedVectorDrawable -> drawable.start()
                        else -> error("unknown drawable type: $drawable")
                    }

                    viewHolder.reload()
                }

                item == "add_profile" -> {
                    importProfileLauncher.launch(Unit)
                }

                item == "setting" -> {
                    // Settings opens from the fragment's own context rather than the card view's.
                    val context = requireContext()
                    Intent(context, SettingActivity::class.java).also { context.startActivity(it) }
                }
            }
        }
    }

    /**
     * Both the identity and the version must match for items to count as the same, so a new
     * version replaces the card instead of rebinding it. Content sameness looks only at the name.
     */
    class ProfileDiffCallback : DiffCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            return oldItem is ProfileItem && newItem is ProfileItem
                    && oldItem.identity() == newItem.identity()
                    && oldItem.version() == newItem.version()
        }

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
            return oldItem is ProfileItem && newItem is ProfileItem
                    && oldItem.name() == newItem.name()
        }
    }

    /**
     * A change in the chosen proxy makes contents differ, so the group card is rebound in place
     * rather than replaced.
     */
    class ProxyDiffCallback : DiffCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            // Sameness uses equals; contents compare only the group's choice.
            return oldItem is Key && newItem is Key
                    && oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
            return oldItem is Key && newItem is Key
                    && oldItem.proxyName == newItem.proxyName
        }
    }

    class ItemPresenterSelector : PresenterSelector() {
        val presenter = CardRowPresenter()

        /**
         * Every row item must be a ListRow. Anything else throws.
         */
        override fun getPresenter(item: Any?): Presenter {
            if (item is ListRow) {
                return presenter
            } else {
                error("unsupported item: $item")
            }
        }
    }

    /**
     * A ListRowPresenter whose second argument, useFocusDimmer, is false. onViewCreated also turns
     * off its shadow.
     */
    class SettingsRow : ListRowPresenter(3, false)

    companion object {
        /**
         * Example: an ExecutionException wraps a TimeoutError whose message is null. It is
         * unwrapped, and the timeout string is used. A ServerError with status 500 and message "x"
         * is formatted with 500 and "x".
         */
        fun showError(fragment: MainFragment, e: Throwable, placeholder: String) {
            // Nothing is shown when the fragment has no activity.
            fragment.activity ?: return

            var e2 = e

            // Only one level is unwrapped, and only when the cause is a VolleyError. For any other
            // cause, the checks below see the ExecutionException itself.
            if (e2 is ExecutionException) {
                if (e2.cause is VolleyError) {
                    e2 = e2.cause as VolleyError
                }
            }
            // message is taken from the unwrapped exception.
            var message: String? = e2.message

            // Precedence: the exception's own message wins, except in the ServerError and VolleyError branches,
            // which wrap it into a formatted string. The placeholder is used only when nothing
            // else produced text.
            if (e2 is ProfileDownloader.SchemaException && message == null) {
                message = resourceString(2131886472)
            }
            if (e2 is TimeoutError || e2 is TimeoutException) {
                if (message == null) {
                    message = resourceString(2131886461)
                }
            } else if (e2 is ServerError) {
                // ServerError is itself a VolleyError, so both branches format the same way. The
                // status code is null when there is no networkResponse.
                message = formatResString(2131886279, e2.networkResponse?.statusCode, message)
            } else if (e2 is VolleyError) {
                message = formatResString(2131886279, e2.networkResponse?.statusCode, message)
            }

            if (message == null) {
                message = placeholder
            }

            // requireContext cannot throw here, because the activity was checked above.
            AlertDialog.Builder(fragment.requireContext()).apply {
                setTitle(2131886283)
                setMessage(message)
                setPositiveButton(2131886280, null)
            }.show()
        }

        /**
         * Runs in this order: the rule map, DNS listen addresses, managed domains, the bypass
         * list, the config, the profile file write, and then the service start. It returns early
         * with an error shown if the rule map fails or the service cannot start.
         */
        fun startVpn(context: Context, profile: Profile) {
            val rules = try {
                ProxyStore.buildMap(profile)
            } catch (e: Exception) {
                context.apply {
                    ViewBindings.showError(ErrorFormatter.format(e))
                }
                return
            }

            // The DNS addresses exist only when the boolean preference is on. Otherwise the config
            // receives null.
            val dns: List<InetSocketAddress>? =
                if (AppPrefs.getBoolean(2131886675, false)) {
                    val host = resourceString(2131886676)
                    val hosts = AppPrefs.getListenAddressValues()
                    // It listens on all interfaces when the stored option equals the first listen
                    // value. That includes the unset case, since the default is that first value.
                    // Any other choice uses loopback. hosts must not be empty.
                    val listenAddress = if (AppPrefs.getPreferences().getString(host, hosts[0]) == hosts[0]) {
                        "0.0.0.0"
                    } else {
                        "127.0.0.1"
                    }
                    val udpDnsPort = resourceString(2131886673)
                    // Ports default to "1234" and "1235" as strings, and toInt requires a numeric
                    // stored value.
                    val udpDnsAddress =
                        InetSocketAddress(listenAddress,
                            AppPrefs.getPreferences().getString(udpDnsPort, "1234")!!.toInt())
                    val tcpDnsPort = resourceString(2131886680)
                    val tcpDnsAddress =
                        InetSocketAddress(listenAddress,
                            AppPrefs.getPreferences().getString(tcpDnsPort, "1235")!!.toInt())
                    listOf(udpDnsAddress, tcpDnsAddress)
                } else {
                    null
                }

            val managedDomains = mutableMapOf<String, String>()
            // Each stored row is parsed into a pair. Rows that fail to parse are skipped after
            // printing the stack trace, and for a repeated key the later row wins.
            AppDatabase.getInstance().managedDomainDao().getAll().forEach {
                try {
                    val managedDomain = RuleParser.parse(it.name, it.value)
                    managedDomains[managedDomain.first] = managedDomain.second
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // True only when the bypass list is enabled and white list mode is on. It also decides
            // which stored set is read below.
            val sorted: Boolean =
                if (AppPrefs.getPreferences().getBoolean("bypass_list_enabled", true)) {
                    AppPrefs.getPreferences().getBoolean("using_white_list_mode", false)
                } else {
                    false
                }
            val bypassList: Set<String> =
                if (AppPrefs.getPreferences().getBoolean("bypass_list_enabled", true)) {
                    val bypassListName = if (sorted) {
                        "white_list"
                    } else {
                        "black_list"
                    }
                    // Copied into a new HashSet so the config does not hold the set returned by
                    // SharedPreferences.
                    HashSet(AppPrefs.getPreferences().getStringSet(bypassListName, HashSet())!!)
                } else {
                    emptySet()
                }

            // The arguments are positional, so their order must match VpnConfig's constructor.
            // Most are boolean preferences keyed by resource id, each with its own default.
            val vpnConfig = VpnConfig(
                    AppPrefs.getOutboundMode(),
                rules,
                    sorted,
                    bypassList,
                    AppPrefs.getBoolean(2131886577,
                        false),
                    AppPrefs.getBoolean(2131886590,
                        true),
                    AppPrefs.getFeatureState(),
                    AppPrefs.getBoolean(2131886596,
                        false),
                    AppPrefs.isFeatureEnabled(),
                    AppPrefs.getBoolean(2131886628,
                        true),
                    dns,
                    resourceString(2131886671).let {
                        // A missing or blank value becomes null.
                        AppPrefs.getPreferences().getString(it, null)
                    }?.takeIf { it.isNotBlank() },
                    AppPrefs.getBoolean(2131886574,
                        true),
                    if (Build.VERSION.SDK_INT <= 25) false else AppPrefs.getBoolean(2131886695,
                        false),
                    AppPrefs.getPreferences().getString(resourceString(2131886710),
                        AppPrefs.getTunOptionValues()[0]) == AppPrefs.getTunOptionValues()[1],
                    AppPrefs.getBoolean(2131886705,
                        false),
                    AppPrefs.getPreferences().getInt(resourceString(2131886659), 32000),
                        managedDomains,
                )

            val intent = Intent(context, SurfboardVpn::class.java)

            val file = VpnLauncher.configFile()
            // The stream is opened on the calling thread, and ProfileHolder.current is set before
            // the write begins.
            val output = FileOutputStream(file)
            ProfileHolder.current = profile
            val runnable = ProfileSaver(
                profile,
                output
            )
            // ProfileSaver writes on a thread named "saveProfile". The service start below does
            // not wait for that write to finish.
            Thread(runnable, "saveProfile").run { start() }

            intent.putExtra("start", true)
            intent.putExtra("vpn_config", vpnConfig)

            // The foreground path catches only SecurityException, while the plain startService
            // path catches any Exception. Both show the error and return.
            if (BaseVpnService.useForeground) {
                try {
                    ContextCompat.startForegroundService(context, intent)
                } catch (e: SecurityException) {
                    context.apply {
                        ViewBindings.showError(ErrorFormatter.format(e))
                    }
                    return
                }
            } else {
                try {
                    context.startService(intent)
                } catch (e: Exception) {
                    context.apply {
                        ViewBindings.showError(ErrorFormatter.format(e))
                    }
                    return
                }
            }
        }

    }

}
