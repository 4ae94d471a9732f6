/*
 * Checks the sponsor list against the local HttpStandIn server, whose base URL is stored as the
 * sponsors URL before the activity starts. The test waits with awaitMain until the adapter has
 * items. It then lays the list out so the RecyclerView creates its rows, compares the names in
 * order, opens the sponsor page from the menu and leaves through the up button.
 */
package com.ixtetro.ui.activity

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.ixtetro.R
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.log.AppHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.http.HttpStandIn

@RunWith(RobolectricTestRunner::class)
class SponsorListActivityTest {
    /**
     * Started fresh in each setUp and stopped in tearDown.
     */
    private lateinit var standIn: HttpStandIn

    @Before
    fun setUp() {
        standIn = HttpStandIn.start()
        val app = RuntimeEnvironment.getApplication()
        AppHolder.init(app)
        // The sponsors path is appended to the server's base URL, so the activity fetches from the
        // local server.
        AppPrefs.getPreferences().edit().putString(app.getString(R.string.setting_sponsors_url_key), standIn.baseUrl() + "sponsors").apply()
    }

    @After
    fun tearDown() = standIn.stop()

    @Test
    fun listsTheSponsorsOpensTheSponsorPageAndGoesBack() {
        // visible() attaches the window, so the list can be measured and laid out below.
        val activity = Robolectric.buildActivity(SponsorListActivity::class.java).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        awaitMain { activity.adapter.itemCount > 0 }
        // A RecyclerView creates no child views until it is laid out, so it gets a fixed 1080×1600
        // size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1600)

        assertEquals(listOf("Harbor Labs", "Mira Chen", "Northwind Cafe"),
            list.children.map { (it as TextView).text.toString() }.toList())

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.open, 0)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(activity.getString(R.string.setting_sponsor_url), opened.dataString)

        // The first ImageButton in the toolbar is clicked as the up button, which finishes the
        // activity.
        toolbar.children.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }
}
