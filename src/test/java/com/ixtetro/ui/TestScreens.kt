package com.ixtetro.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.ixtetro.database.AppDatabase
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import W1.VpnState

/** What the settings tests share: the app's start state, waiting, and reading the screen. */
object TestScreens {
    /** A fresh database and the VPN off. */
    fun startApp() {
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        VpnState.running.value = false
    }

    /** Hosts [fragment] in a plain activity, the way a screen the app gives no route to is shown. */
    fun <F : Fragment> host(fragment: F): F {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return fragment
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** Runs the main looper until [done] (background work such as Room or a network check may be needed). */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        idle()
        assertTrue("condition not reached", done())
    }

    /** Restarts sent to the VPN (VpnLauncher.restart): SurfboardVpn asked to stop, then the deep link's start. */
    fun restartRequests(): Int = shadowOf(RuntimeEnvironment.getApplication()).allStartedServices.zipWithNext()
        .count { (stop, start) -> !stop.getBooleanExtra("start", true) && start.getStringExtra("ssp") == "///start" }

    fun allViews(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

    inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

    /** The text of the snackbar shown last in [root]'s window. */
    fun snackbarText(root: View): String? = views<TextView>(root.rootView)
        .lastOrNull { it.id == com.google.android.material.R.id.snackbar_text }?.text?.toString()

    /** Runs the main looper's clock on until [done]: a snackbar waits until the one before it (maybe another test's) has animated out. */
    fun awaitSnackbar(done: () -> Boolean) =
        repeat(50) { if (!done()) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS) }

    fun clickSnackbarAction(root: View) {
        val action = { views<TextView>(root.rootView).lastOrNull { it.id == com.google.android.material.R.id.snackbar_action } }
        awaitSnackbar { action() != null }
        action()!!.performClick()
        idle()
    }
}
