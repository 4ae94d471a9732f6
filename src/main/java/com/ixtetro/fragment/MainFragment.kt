package com.ixtetro.fragment

import adapter.ActionsAdapter
import adapter.CardRowPresenter
import adapter.ProfileItemAction
import adapter.ProfilesAdapter
import adapter.ProfilesChanged
import adapter.ProxyGroupsAdapter
import adapter.StatusAdapter
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.edit
import androidx.leanback.app.f_2
import androidx.leanback.widget.B_2
import androidx.leanback.widget.D_2
import androidx.leanback.widget.J_2
import androidx.leanback.widget.K_2
import androidx.leanback.widget.S_2
import androidx.leanback.widget.TitleView
import androidx.leanback.widget.X_2
import androidx.leanback.widget.Y_2
import androidx.leanback.widget.b0_2
import androidx.leanback.widget.e0_2
import androidx.lifecycle.y_2
import cache.ProfileCache
import callback.ImportProfileResultCallback
import callback.ProfileOptionsResultCallback
import callback.SelectedProfileObserver
import callback.VpnPermissionCallback
import callback.VpnServiceResultCallback
import com.ixtetro.activity.ImportProfileActivity
import com.ixtetro.activity.ProfileOptionsActivity
import com.ixtetro.activity.ProxyGroupActivity
import com.ixtetro.activity.SettingActivity
import com.ixtetro.base.formatResString
import com.ixtetro.base.resString
import com.ixtetro.service.SurfboardVpn
import data.AppDatabase
import data.ProfileConverter
import diff.ItemDiffCallback
import f.c_2
import latency.Delay
import latency.LatencyResult
import latency.LatencyTester
import latency.ProxyGroup
import manager.ProfileDownloader
import manager.ProfileManager
import manager.ProfileSettings
import prefs.Prefs
import profile.ManagedDomainParser
import profile.Profile
import profile.ProfileItem
import profile.ProfilePlaceholder
import profile.SaveProfileTask
import util.ViewBindings
import vpn.VpnConfig
import vpn.VpnController
import vpn.VpnPermissionContract
import vpn.VpnRuntime
import vpn.VpnState
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

class MainFragment : f_2(), LatencyTester.Listener {

    lateinit var vpnPermissionLauncher: d0.m_2<Unit>

    lateinit var vpnServiceLauncher: d0.m_2<Intent>

    lateinit var profileOptionsLauncher: d0.m_2<ProfileItem>

    lateinit var importProfileLauncher: d0.m_2<Unit>

    lateinit var profilesAdapter: ProfilesAdapter

    lateinit var statusData: y_2<Map<String, String>>

    val itemsAdapter: ProxyGroupsAdapter = ProxyGroupsAdapter(ProxyGroupsAdapter.ProxyGroupPresenter())

    val serviceCallback = VpnPermissionCallback(0, this)

    override fun K(savedInstanceState: Bundle?) {
        super.K(savedInstanceState)
        vpnPermissionLauncher = Z(serviceCallback, VpnPermissionContract())
        vpnServiceLauncher = Z(VpnServiceResultCallback(this), c_2())
        profileOptionsLauncher = Z(ProfileOptionsResultCallback(this), ProfileOptionsActivity.ProfileOptionsContract())
        importProfileLauncher =
            Z(ImportProfileResultCallback(this), ImportProfileActivity.ImportProfileContract())
        profilesAdapter = ProfilesAdapter(
            ProfilesAdapter.ProfilePresenter(
                profileOptionsLauncher,
                ProfileItemAction(0)
            )
        )
        val drawable = c0().getDrawable(2131230921)
        // The identity check skips re-applying a drawable that is already set.
        if (this.M0 !== drawable) {
            this.M0 = drawable
            val titleViewAdapter = O0
            if (titleViewAdapter != null) {
                (titleViewAdapter as TitleView.a).`this$0`.setBadgeDrawable(drawable)
            }
        }
        val brandColor = Color.parseColor("#1E1F25")
        u1 = brandColor
        v1 = true
        val headersFragment = this.o1
        if (headersFragment != null) {
            headersFragment.W0 = brandColor
            headersFragment.X0 = true
            val headersView = headersFragment.L0
            if (headersView != null) {
                headersView.setBackgroundColor(brandColor)
                headersFragment.p0(headersFragment.W0)
            }
        }
        z0(2)
        y1 = true
        // This runs only on first creation, not when state is being restored.
        if (savedInstanceState == null) {
            e1.c(a1)
        }
    }

    override fun N() {
        super.N()
        // The listeners collection holds a reference to this fragment from V until it is removed
        // here, so the add and the remove must stay paired.
        LatencyTester.listeners.remove(this)
    }

    override fun V(view: View, savedInstanceState: Bundle?) {
        super.V(view, savedInstanceState)

        val rowPresenter = SettingsRow()
        rowPresenter.V = false
        val rowsAdapter = androidx.leanback.widget.a_2(rowPresenter)

        val listRowPresenter = StatusAdapter.Presenters(B())
        val settingsAdapter = StatusAdapter(listRowPresenter)
        settingsAdapter.g(StatusAdapter.vpnSwitchItem)
        settingsAdapter.g(StatusAdapter.publicIpItem)
        // Rows are added in this fixed order: status, proxy groups, profiles, actions. Each header
        // id is the same number as its title resource.
        rowsAdapter.g(J_2(B_2(y(2131886760), 2131886760L), settingsAdapter))

        rowsAdapter.g(J_2(B_2(y(2131886762), 2131886762L), itemsAdapter))
        // A single placeholder fills the row until the observer registered below delivers real
        // data. The same applies to the profiles row.
        itemsAdapter.h(ViewBindings.singletonListOf(ProxyGroupsAdapter.placeholderItem), null)
        ProfileManager.selectedProfile.e(B(), SelectedProfileObserver(this))

        rowsAdapter.g(J_2(B_2(y(2131886761), 2131886761L), profilesAdapter))
        profilesAdapter.h(ViewBindings.singletonListOf(ProfilesAdapter.placeholderItem), null)
        ProfileManager.profiles.e(B(), ProfilesChanged(1, this))

        val rowHeaderPresenter = ActionsAdapter.ActionPresenter()
        val actionsAdapter = ActionsAdapter(rowHeaderPresenter)
        actionsAdapter.g("add_profile")
        actionsAdapter.g("setting")
        rowsAdapter.g(J_2(B_2(y(2131886764), 2131886764L), actionsAdapter))

        val headerPresenterSelector = ItemPresenterSelector()
        K1 = headerPresenterSelector
        val headersFragment = this.o1
        if (headersFragment != null && headersFragment.M0 !== headerPresenterSelector) {
            headersFragment.M0 = headerPresenterSelector
            headersFragment.o0()
        }
        rowsAdapter.also {
            this.r1 = it
            val presenterSelector = it.b
                ?: throw IllegalArgumentException("Adapter.getPresenterSelector() is null")
            if (presenterSelector !== s1) {
                s1 = presenterSelector
                val presenters: Y_2 = s1
                val item = D_2()
                item.P = null
                val presenters2 = presenters.b()
                // one extra slot for the appended row presenter
                val allPresenters = arrayOfNulls<X_2>(presenters2.size + 1)
                System.arraycopy(allPresenters, 0, presenters2, 0, presenters2.size)
                allPresenters[presenters2.size] = item
                this.r1.e(androidx.leanback.app.g_2(presenters, item, allPresenters))
            }
            if (t0 != null) {
                G0()
                val currentHeaders = this.o1
                val adapter = this.r1
                if (currentHeaders.K0 !== adapter) {
                    currentHeaders.K0 = adapter
                    currentHeaders.o0()
                }
            }
        }
        ItemClickedListener().also {
            F1 = it
            this.p1?.let { modernGridFragment ->
                val gridFragment = (modernGridFragment as androidx.leanback.app.m_2.c_2)
                // The listener is stored before X0 is checked, so it is already assigned when the
                // exception is thrown.
                gridFragment.a.c1 = it
                if (gridFragment.a.X0) {
                    throw IllegalStateException("Item clicked listener must be set before views are created")
                }
            }
        }

        LatencyTester.listeners.add(this)
        e1.c(b1)
    }


    override fun onProxyUpdated(event: LatencyResult) {
        itemsAdapter.i().forEachIndexed { index, item ->
            if ((item as ProxyGroup).proxyURL == event.proxyURL && item.latency == event.latency) {
                itemsAdapter.d(index, 1)
            }
        }
    }

    override fun onKeyRemoved(key: ProxyGroup, delay: Delay) {
        itemsAdapter.i().forEachIndexed { index, item ->
            if ((item as ProxyGroup).proxyURL == key.proxyURL && item.latency == key.latency) {
                itemsAdapter.d(index, 1)
            }
        }
    }

    inner class ItemClickedListener : S_2<b0_2> {
        override fun k(
            itemViewHolder: X_2.a_2, item: Any,
            rowViewHolder: e0_2.b_2, row: b0_2
        ) {
            when {
                itemViewHolder is ProfilesAdapter.ViewHolder -> {
                    if (item is Profile) {
                        profilesAdapter.apply {
                            // The index is -1 when no name is stored or no item has the stored
                            // name.
                            val oldPosition = i().indexOfFirst {
                                (it as ProfileItem).name() ==
                                        ProfileSettings.preferences.getString("selected_profile_name", null)
                            }
                            val newPosition = i().indexOf(item)

                            // Clicking the already-selected profile saves nothing. The old row is
                            // still rebound below either way.
                            if (newPosition != oldPosition) {
                                ProfileSettings.setSelectedProfileName(item.name)
                                ProfileManager.selectedProfile.l(item)
                                // The check mark is shown on the clicked holder right away,
                                // instead of waiting for a rebind of its row.
                                itemViewHolder.binding.check.visibility = View.VISIBLE
                            }

                            if (oldPosition != -1) {
                                d(oldPosition, 1)
                            }
                        }
                    }
                    if (item is ProfilePlaceholder) {
                        ViewBindings.showMessage(2131886295)
                    }
                }

                item is ProxyGroup -> {
                    val context = itemViewHolder.P.context
                    Intent(context, ProxyGroupActivity::class.java).putExtra("data", item).run { context.startActivity(this) }
                }

                item == StatusAdapter.vpnSwitchItem -> {
                    // A null value counts as not running, so the click asks for VPN permission.
                    if (VpnState.running.d() == true) {
                        VpnController.stop(itemViewHolder.P.context)
                    } else {
                        try {
                            vpnPermissionLauncher.a(Unit)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                            ViewBindings.showMessage(2131886799)
                        }
                    }
                }

                item == StatusAdapter.publicIpItem -> {
                    val viewHolder = itemViewHolder as StatusAdapter.ItemPresenter.ViewHolder

                    val prev = Prefs.getPreferences().getBoolean("public_ip_visible", false)

                    // The preference is flipped before updateState and reload, so both read the
                    // new value.
                    Prefs.getPreferences().edit {
                        putBoolean("public_ip_visible", !prev)
                    }
                    viewHolder.updateState(false)

                    // The label's start drawable must be one of these two animatable types. Any
                    // other drawable throws.
                    when (val drawable = viewHolder.binding.label.compoundDrawablesRelative[0]) {
                        is I0.f_2 -> drawable.start()
                        is AnimatedVectorDrawable -> drawable.start()
                        else -> error("unknown drawable type: $drawable")
                    }

                    viewHolder.reload()
                }

                // These strings must match the ones added to actionsAdapter in V, because clicks
                // are dispatched by equality.
                item == "add_profile" -> {
                    importProfileLauncher.a(Unit)
                }

                item == "setting" -> {
                    val context = c0()
                    Intent(context, SettingActivity::class.java).also { context.startActivity(it) }
                }
            }
        }
    }

    class ProfileDiffCallback : ItemDiffCallback() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            // An item with a changed version counts as a different item rather than a changed one.
            // Contents compare only the name.
            return oldItem is ProfileItem && newItem is ProfileItem
                    && oldItem.identity() == newItem.identity()
                    && oldItem.version() == newItem.version()
        }

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
            return oldItem is ProfileItem && newItem is ProfileItem
                    && oldItem.name() == newItem.name()
        }
    }

    class ProxyDiffCallback : ItemDiffCallback() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            // Sameness uses equals; contents compare only proxyURL and latency.
            return oldItem is ProxyGroup && newItem is ProxyGroup
                    && oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
            return oldItem is ProxyGroup && newItem is ProxyGroup
                    && oldItem.proxyURL == newItem.proxyURL
                    && oldItem.latency == newItem.latency
        }
    }

    class ItemPresenterSelector : Y_2() {
        val presenter = CardRowPresenter()

        /**
         * Every row item must be a J_2. Anything else throws.
         */
        override fun a(item: Any?): X_2 {
            if (item is J_2) {
                return presenter
            } else {
                error("unsupported item: $item")
            }
        }
    }

    class SettingsRow : K_2(3, false)

    companion object {
        fun showError(fragment: MainFragment, e: Throwable, placeholder: String) {
            // Nothing is shown when u() returns null.
            fragment.u() ?: return

            var message: String? = e.message
            // message is taken from the outer exception before unwrapping. So even after e2
            // becomes the cause, the formatted text below still uses the ExecutionException's
            // message.
            var e2 = e

            // Only one level is unwrapped, and only when the cause is a Z0.t_2. For any other
            // cause, the checks below see the ExecutionException itself.
            if (e2 is ExecutionException) {
                if (e2.cause is Z0.t_2) {
                    e2 = e2.cause as Z0.t_2
                }
            }

            // Precedence: the exception's own message wins, except in the r and t_2 branches,
            // which wrap it into a formatted string. The placeholder is used only when nothing
            // else produced text.
            if (e2 is ProfileDownloader.SchemaException && message == null) {
                message = resString(2131886472)
            }
            if (e2 is Z0.s_2 || e2 is TimeoutException) {
                if (message == null) {
                    message = resString(2131886461)
                }
            } else if (e2 is Z0.r) {
                message = formatResString(2131886279, e2.P?.a, message)
            } else if (e2 is Z0.t_2) {
                message = formatResString(2131886279, e2.P?.a, message)
            }

            if (message == null) {
                message = placeholder
            }

            androidx.appcompat.app.d_2.a_2(fragment.c0()).apply {
                a.e = a.a.getText(2131886283)
                this.a.g = message
                b(2131886280, null)
            }.c()
        }

        fun startVpn(context: Context, profile: Profile) {
            // If conversion fails, the message is shown and nothing further happens: no file is
            // written and no service is started.
            val rules = try {
                ProfileConverter.convert(profile)
            } catch (e: Exception) {
                context.apply {
                    ViewBindings.showMessageText(M0.X_2.h(e))
                }
                return
            }

            val dns: List<InetSocketAddress>? =
                if (Prefs.getBoolean(2131886675, false)) {
                    val host = resString(2131886676)
                    val hosts = Prefs.listenAddressValues
                    val listenAddress = if (Prefs.getPreferences().getString(host, hosts[0]) == hosts[0]) {
                        "0.0.0.0"
                    } else {
                        "127.0.0.1"
                    }
                    val udpDnsPort = resString(2131886673)
                    val udpDnsAddress =
                        InetSocketAddress(listenAddress,
                            Prefs.getPreferences().getString(udpDnsPort, "1234")!!.toInt())
                    val tcpDnsPort = resString(2131886680)
                    val tcpDnsAddress =
                        InetSocketAddress(listenAddress,
                            Prefs.getPreferences().getString(tcpDnsPort, "1235")!!.toInt())
                    listOf(udpDnsAddress, tcpDnsAddress)
                } else {
                    null
                }

            val managedDomains = mutableMapOf<String, String>()
            // Each entry is parsed on its own, so a failing entry is logged and skipped while the
            // rest still apply. If two entries parse to the same key, the later one overwrites the
            // earlier.
            AppDatabase.instance.managedDomainDao().getAll().forEach {
                try {
                    val managedDomain = ManagedDomainParser.parse(it.name, it.value)
                    managedDomains[managedDomain.first] = managedDomain.second
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // sorted is true only when the bypass list is enabled and white-list mode is on. With
            // the defaults (enabled, not white-list) it is false and "black_list" is read.
            val sorted: Boolean =
                if (Prefs.getPreferences().getBoolean("bypass_list_enabled", true)) {
                    Prefs.getPreferences().getBoolean("using_white_list_mode", false)
                } else {
                    false
                }
            val bypassList: Set<String> =
                if (Prefs.getPreferences().getBoolean("bypass_list_enabled", true)) {
                    val bypassListName = if (sorted) {
                        "white_list"
                    } else {
                        "black_list"
                    }
                    // The set returned by SharedPreferences.getStringSet must not be modified, so
                    // it is copied into a new HashSet before going into the config.
                    HashSet(Prefs.getPreferences().getStringSet(bypassListName, HashSet())!!)
                } else {
                    emptySet()
                }

            val vpnConfig = VpnConfig(
                    Prefs.proxyMode.d()!!,
                rules,
                    sorted,
                    bypassList,
                    Prefs.getBoolean(2131886577,
                        false),
                    Prefs.getBoolean(2131886590,
                        true),
                    Prefs.featureState.value as Boolean,
                    Prefs.getBoolean(2131886596,
                        false),
                    Prefs.isFeatureEnabled(),
                    Prefs.getBoolean(2131886628,
                        true),
                    dns,
                    resString(2131886671).let {
                        // A missing or blank string is passed as null.
                        Prefs.getPreferences().getString(it, null)
                    }?.takeIf { it.isNotBlank() },
                    Prefs.getBoolean(2131886574,
                        true),
                    if (Build.VERSION.SDK_INT <= 25) false else Prefs.getBoolean(2131886695,
                        false),
                    Prefs.getPreferences().getString(resString(2131886710),
                        Prefs.tunOptionValues[0]) == Prefs.tunOptionValues[1],
                    Prefs.getBoolean(2131886705,
                        false),
                    Prefs.getPreferences().getInt(resString(2131886659), 32000),
                        managedDomains,
                )

            val intent = Intent(context, SurfboardVpn::class.java)

            val file = VpnController.profileFile()
            // The stream is opened on the calling thread, and ProfileCache.current is set before
            // the write begins.
            val output = FileOutputStream(file)
            ProfileCache.current = profile
            val runnable = SaveProfileTask(
                profile,
                output
            )
            // This run is Kotlin's scope function, so start() launches a new thread named
            // "saveProfile". The service start below does not wait for that thread to finish
            // writing.
            Thread(runnable, "saveProfile").run { start() }

            intent.putExtra("start", true)
            intent.putExtra("vpn_config", vpnConfig)

            // Every start failure shows a message and returns. Only SecurityException is caught in
            // the first branch, while the second branch catches any Exception.
            if (VpnRuntime.foregroundServiceRequired) {
                try {
                    F.a_2.e(context, intent)
                } catch (e: SecurityException) {
                    context.apply {
                        ViewBindings.showMessageText(M0.X_2.h(e))
                    }
                    return
                }
            } else {
                try {
                    context.startService(intent)
                } catch (e: Exception) {
                    context.apply {
                        ViewBindings.showMessageText(M0.X_2.h(e))
                    }
                    return
                }
            }
        }

    }

}
