/*
 * Walks the Leanback home screen of MainActivity, launched through the app's own launcher intent,
 * across its four rows of status, proxy groups, profiles and actions. Each test stores profiles
 * through ProfileManager, finds cards by their shown text and clicks them. It then plays the
 * system's part by answering activity results, building follow-up activities from captured intents
 * and idling the main looper. setUp points ip_info_url at a fresh local HTTP server and clears the
 * shared selected profile and VPN state, so no test starts with another's.
 */
package com.ixtetro.fragment

import W1.VpnLauncher
import W1.VpnState
import Y1.Key
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidedAction
import androidx.leanback.widget.ListRow
import callback.ImportProfileResultCallback
import com.ixtetro.R
import com.ixtetro.activity.ImportProfileActivity
import com.ixtetro.activity.MainActivity
import com.ixtetro.activity.ProfileOptionsActivity
import com.ixtetro.activity.ProxyGroupActivity
import com.ixtetro.activity.SettingActivity
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.core.manager.ProfileManager
import com.ixtetro.core.profile.Profile
import com.ixtetro.service.SurfboardVpn
import fragment.ImportProfileFragment
import fragment.ProfileOptionsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.http.HttpStandIn
import vpn.VpnConfig
import java.io.File

/** The main screen's jobs, each from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h720dp")
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var standIn: HttpStandIn

    @Before
    fun setUp() {
        standIn = HttpStandIn.start()
        AppPrefs.getPreferences().edit().putString("ip_info_url", standIn.baseUrl()).commit()
        ProfileManager.selectedProfile.value = null
        VpnState.running.value = false
    }

    @After
    fun tearDown() = standIn.stop()

    /**
     * The first proxy's port is cut from the server's base URL: the part after the last colon,
     * minus its trailing slash. A base ending in :4567/ gives 4567, so p1 reaches the local
     * server; p2 uses port 1. extra goes before [Proxy] so a MANAGED-CONFIG header can lead.
     */
    private fun profileText(group: String, extra: String = "") =
        "$extra[Proxy]\np1 = http, 127.0.0.1, ${standIn.baseUrl().substringAfterLast(':').trimEnd('/')}\n" +
            "p2 = http, 127.0.0.1, 1\n[Proxy Group]\n$group = select, p1, p2\n[Rule]\nFINAL,$group\n"

    private fun store(name: String, text: String, select: Boolean = false) {
        ProfileManager.getInstance().saveProfile(Profile(name, text))
        if (select) ProfileManager.getInstance().selectProfile(name)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private lateinit var home: ActivityController<MainActivity>

    /**
     * The launcher entry must be unique, since single fails otherwise; its declared name is set on
     * the intent MainActivity is built from, as a launcher would start it.
     */
    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(intent, 0).single()
        home = Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(app, info.activityInfo.name)).setup()
        idle()
        return home.get()
    }

    /**
     * Text of every shown TextView under view, depth first; used to check what a screen displays
     * and to explain a missing card.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first search for the first shown TextView whose whole text equals text, so two-line
     * labels must include their newline.
     */
    private fun find(view: View, text: String): TextView? = when (view) {
        is TextView -> view.takeIf { it.isShown && it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** The card (the clickable view) showing [text]. */
    private fun card(activity: Activity, text: String): View {
        var view: View = find(activity.window.decorView, text) ?: error("no '$text' in ${texts(activity.window.decorView)}")
        // Climbs from the label to the nearest ancestor with a click listener; if none exists, the
        // cast fails once the parent is no longer a View.
        while (!view.hasOnClickListeners()) view = view.parent as View
        return view
    }

    private fun checked(activity: Activity, title: String) =
        (card(activity, title) as ViewGroup).findViewById<View>(R.id.check).visibility == View.VISIBLE

    /**
     * Like Screens.waitFor but limited to 10 seconds: idles the main looper every 10 ms so results
     * posted by background work are handled.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(10)
        }
    }

    private fun step(activity: FragmentActivity) =
        GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager)!!

    private fun click(step: GuidedStepSupportFragment, id: Long) {
        step.getActionItemView(step.findActionPositionById(id))!!.performClick()
        idle()
    }

    @Test
    fun homeShowsFourTitledRowsWithPlaceholders() {
        val main = launch()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.main_container) as MainFragment
        assertEquals(listOf(R.string.row_status, R.string.row_proxy_groups, R.string.row_profiles, R.string.row_actions)
            .map { app.getString(it) }, (0 until 4).map { (fragment.adapter.get(it) as ListRow).headerItem.name })
        assertTrue(texts(main.window.decorView).containsAll(listOf("VPN: off", "No proxy group", "No profile", "Add profile", "Settings")))
        card(main, "No profile").performClick()
        assertEquals(app.getString(R.string.no_profile_add_one), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clickingAProfileSelectsItAfterTheListIsReadAgain() {
        store("a", profileText("GroupA"))
        store("b", profileText("GroupB"))
        val main = launch()
        ProfileManager.getInstance().profiles // as the profile-update work does
        // Selection has to hold after this fresh read of the list; the checks cover the selected
        // name, the check marks and the group row.
        idle()
        card(main, "a").performClick()
        idle()
        assertEquals("a", ProfileManager.selectedProfile.value?.name)
        assertTrue(checked(main, "a") && !checked(main, "b") && "GroupA" in texts(main.window.decorView))
        card(main, "VPN: off").performClick()
        // The VPN consent screen is answered with RESULT_OK by hand, which lets the app go on to
        // start the service.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(SurfboardVpn::class.java.name, start.component!!.className)
        // The service config carries each group's choice: GroupA maps to its first member, p1.
        assertEquals("p1", (start.getSerializableExtra("vpn_config") as VpnConfig).proxyMap["GroupA"])
        card(main, "b").performClick()
        idle()
        assertEquals("b", AppPrefs.getPreferences().getString("selected_profile_name", null))
        assertTrue(checked(main, "b") && !checked(main, "a"))
        assertTrue("GroupB" in texts(main.window.decorView) && "GroupA" !in texts(main.window.decorView))
    }

    @Test
    fun proxyGroupScreenSelectsAProxyAndTestsLatency() {
        store("a", profileText("Proxy"), select = true)
        VpnState.running.value = true
        val main = launch()
        card(main, "Proxy").performClick()
        // the system hands the screen a copy of the intent, not the home screen's objects
        val parcel = Parcel.obtain().apply { writeParcelable(shadowOf(main).nextStartedActivity, 0); setDataPosition(0) }
        // The parcel was rewound by setDataPosition(0); without that, this read would start past
        // the written data.
        val intent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)!!
        val screen = Robolectric.buildActivity(ProxyGroupActivity::class.java, intent).setup().get()
        idle()
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!
        assertEquals(listOf(R.style.AppTheme_Leanback), declared.filter { it.name == ProxyGroupActivity::class.java.name }.map { it.theme })
        assertTrue(checked(screen, "p1") && !checked(screen, "p2"))

        card(screen, "p2").performClick()
        idle()
        assertTrue(checked(screen, "p2") && !checked(screen, "p1"))
        // The choice is stored under proxy_group_selection:profile:group and, with the VPN marked
        // running, sent to the service as a proxy extra.
        assertEquals("p2", AppPrefs.getPreferences().getString("proxy_group_selection:a:Proxy", null))
        assertEquals("p2", shadowOf(app).nextStartedService.getStringExtra("proxy"))
        // back on the home screen, the group's card names the new choice
        home.pause().stop().restart().start().resume()
        idle()
        assertTrue(texts(main.window.decorView).any { it.startsWith("p2\n") })

        val grid = screen.supportFragmentManager.findFragmentById(R.id.proxy_group_container) as ProxyGroupFragment
        grid.titleViewAdapter!!.searchAffordanceView.performClick()
        // The search affordance starts the latency test here; the updated toast marks its end.
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.updated) }
        val shown = texts(screen.window.decorView)
        // Each proxy card then shows host:port over a time in ms or Failed; port 1 fails.
        assertTrue(shown.any { it.matches(Regex("127.0.0.1:\\d+\n\\d+ms")) } && "127.0.0.1:1\nFailed" in shown)
    }

    @Test
    fun vpnSwitchStartsTheServiceWithTheProfileAndStopsIt() {
        val text = profileText("Proxy")
        store("a", text, select = true)
        val main = launch()
        card(main, "VPN: off").performClick()
        val consent = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
        idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(SurfboardVpn::class.java.name, start.component!!.className)
        val config = start.getSerializableExtra("vpn_config") as VpnConfig
        assertEquals(listOf("rule_based", "p1"), listOf(config.mode, config.proxyMap["Proxy"]))
        // The profile text lands in VpnLauncher's config file after the click, so the check waits
        // for an exact match.
        waitFor { File(VpnLauncher.configFile().path).let { it.exists() && it.readText() == text } }

        VpnState.running.value = true
        idle()
        card(main, "VPN: on").performClick()
        // Clicking VPN: on sends an intent whose start extra is false; the default true makes the
        // assert fail if the extra is missing.
        assertFalse(shadowOf(app).nextStartedService.getBooleanExtra("start", true))

        VpnState.running.value = false
        // selectedIndex -1 leaves the group with no chosen proxy, so the next start is refused
        // with a toast and no service is started.
        ProfileManager.getInstance().currentProfile.proxyGroups[0].selectedIndex = -1
        card(main, "VPN: off").performClick()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        idle()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Proxy group Proxy has no proxy", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun publicIpItemFlipsVisibilityAndReloads() {
        val main = launch()
        card(main, "Public IP\n*.*.*.*").performClick()
        assertTrue(AppPrefs.getPreferences().getBoolean("public_ip_visible", false))
        waitFor { "Public IP\n127.0.0.1" in texts(main.window.decorView) }
    }

    @Test
    fun addProfileDownloadsStoresAndListsIt() {
        val text = profileText("Home")
        File(standIn.profilesDir().toFile(), "home.conf").writeText(text)
        val main = launch()
        card(main, "Add profile").performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val import = Robolectric.buildActivity(ImportProfileActivity::class.java, request.intent).setup().get()
        idle()
        val step = step(import)
        // The URL goes straight into the action's description, which the import step reads when OK
        // is pressed.
        step.findActionById(ImportProfileFragment.ACTION_URL)!!.description = standIn.baseUrl() + "profiles/home.conf"
        click(step, GuidedAction.ACTION_ID_OK)
        // The import result is handed back to the home screen by hand; downloading and listing
        // happen after, so the wait polls for the new card.
        shadowOf(main).receiveResult(request.intent, shadowOf(import).resultCode, shadowOf(import).resultIntent)
        waitFor { find(main.window.decorView, "home") != null }
        assertEquals(text, ProfileManager.findProfile("home")!!.content)
    }

    @Test
    fun downloadFailuresShowTheirMessage() {
        File(standIn.profilesDir().toFile(), "bad.conf").writeText("[Proxy]\nbroken\n")
        File(standIn.profilesDir().toFile(), "slow.conf").writeText(profileText("Slow"))
        // A fetch timeout of 1 with the delay=3000 query on slow.conf is what produces the timeout
        // error below.
        AppPrefs.getPreferences().edit().putInt("profile_fetch_timeout", 1).commit()
        val main = launch()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.main_container) as MainFragment
        // Feeds a URL to the import callback directly, skipping the import screen, and returns the
        // message of the next dialog. Comparing against the dialog seen before tells a new one
        // from the old.
        fun errorOf(path: String): String {
            val before = ShadowDialog.getLatestDialog()
            ImportProfileResultCallback(fragment).onActivityResult(standIn.baseUrl() + path)
            waitFor { ShadowDialog.getLatestDialog() !== before }
            return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        }
        // Parse errors keep their line prefix, HTTP failures start with the status, and a timeout
        // shows the error_request_timeout text.
        assertTrue(errorOf("profiles/bad.conf").startsWith("line 2"))
        assertTrue(errorOf("profiles/missing.conf").startsWith("HTTP 404"))
        assertEquals(app.getString(R.string.error_request_timeout), errorOf("profiles/slow.conf?delay=3000"))
    }

    @Test
    fun profileOptionsUpdateTheProfileFromItsUrl() {
        val url = standIn.baseUrl() + "profiles/home.conf"
        store("home", profileText("Home", "#!MANAGED-CONFIG $url interval=86400 strict=false\n"))
        val main = launch()
        card(main, "home").performLongClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val options = Robolectric.buildActivity(ProfileOptionsActivity::class.java, request.intent).setup().get()
        idle()
        click(step(options), ProfileOptionsFragment.ACTION_UPDATE)
        val updated = profileText("Updated", "#!MANAGED-CONFIG $url interval=86400 strict=false\n")
        // The new text is served only after the update action is picked, so the fetch must happen
        // once the result reaches the home screen.
        File(standIn.profilesDir().toFile(), "home.conf").writeText(updated)
        shadowOf(main).receiveResult(request.intent, shadowOf(options).resultCode, shadowOf(options).resultIntent)
        waitFor { ProfileManager.findProfile("home")?.content == updated }
    }

    @Test
    fun settingsActionOpensSettings() {
        val main = launch()
        card(main, "Settings").performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, intent.component!!.className)
        assertTrue(Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
            .supportFragmentManager.fragments.isNotEmpty())
    }
}
