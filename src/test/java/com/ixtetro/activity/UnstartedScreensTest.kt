/*
 * Drives ProfileFetchTimeoutActivity and WebViewActivity through Robolectric. The timeout screen
 * lists its choices as guided actions and stores the clicked one in the profile_fetch_timeout
 * preference before finishing. The web view screen loads the page it was given and shows that URL
 * in its title view once loading ends. It sends any other link out through a view intent.
 */
package com.ixtetro.activity

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import com.ixtetro.R
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.log.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.http.HttpStandIn

/** The screens nothing starts in this version (job 9), started directly. */
@RunWith(RobolectricTestRunner::class)
class UnstartedScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun fetchTimeoutIsPickedAndStored() {
        AppHolder.init(app)
        val activity = Robolectric.buildActivity(ProfileFetchTimeoutActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager)!!
        // Action ids are the choice values themselves, so clicking id 60 stores 60.
        assertEquals(listOf(10L, 30L, 60L, 120L), step.actions.map { it.id })
        // With nothing stored yet, 30 is the action shown as checked.
        assertTrue(step.findActionById(30)!!.isChecked)
        step.getActionItemView(step.findActionPositionById(60))!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(60, AppPrefs.getPreferences().getInt("profile_fetch_timeout", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewLoadsTheStartPageInsideAndSendsOtherLinksOut() {
        // HttpStandIn starts a local HTTP server; stopping it in finally keeps a failed assert
        // from leaving it running.
        val standIn = HttpStandIn.start()
        try {
            val page = standIn.baseUrl() + "ip-info"
            val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            WebViewActivity.start(host, page)
            val started = shadowOf(host).nextStartedActivity
            // Built from the intent that start fired, as a real launch would be.
            val activity = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
            val webView = activity.findViewById<WebView>(R.id.web_view)
            assertEquals(page, shadowOf(webView).lastLoadedUrl)

            val client = shadowOf(webView).webViewClient
            // Robolectric's web view loads nothing, so the client callbacks are called by hand;
            // the two calls play out a page load before the title and loading view are checked.
            client.onPageStarted(webView, page, null)
            client.onPageFinished(webView, page)
            assertEquals(page, activity.findViewById<TextView>(R.id.title).text.toString())
            assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)

            // False lets the web view load the start page itself; true for another URL means the
            // activity took the link and started the view intent read next.
            assertFalse(client.shouldOverrideUrlLoading(webView, request(page)))
            val other = standIn.baseUrl() + "profiles/other.conf"
            assertTrue(client.shouldOverrideUrlLoading(webView, request(other)))
            val out = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, out.action)
            assertEquals(other, out.dataString)
        } finally {
            standIn.stop()
        }
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
