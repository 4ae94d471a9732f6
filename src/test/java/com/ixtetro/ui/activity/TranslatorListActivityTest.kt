/*
 * Checks that the translator screen fills its word cloud from the HttpStandIn server, whose base
 * URL replaces the Crowdin API URL. Each member shows as one word with a rotation taken from the
 * cloud's rotations. After a forced layout, every word has a place. The menu opens the translation
 * page, and the up button finishes the activity. awaitMain is top level, so
 * SponsorListActivityTest in the same package uses it too.
 */
package com.ixtetro.ui.activity

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.children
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
import org.robolectric.shadows.ShadowLooper
import stubs.http.HttpStandIn

/** Waits (main looper idled) until [done], for the stand-in's answer to come back. */
fun awaitMain(done: () -> Boolean) {
    // Fails with an IllegalStateException after 10 seconds; it sleeps before each idle so the
    // network answer has time to arrive.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}

@RunWith(RobolectricTestRunner::class)
class TranslatorListActivityTest {
    private lateinit var standIn: HttpStandIn

    @Before
    fun setUp() {
        standIn = HttpStandIn.start()
        val app = RuntimeEnvironment.getApplication()
        AppHolder.init(app)
        // Only the base URL is stored here; the paths come from the activity's own requests.
        AppPrefs.getPreferences().edit().putString(app.getString(R.string.setting_crowdin_api_url_key), standIn.baseUrl()).apply()
    }

    @After
    fun tearDown() = standIn.stop()

    @Test
    fun showsEachTranslatorInTheWordCloudOpensTheTranslationPageAndGoesBack() {
        val activity = Robolectric.buildActivity(TranslatorListActivity::class.java).setup().get()
        val cloud = activity.binding.wordCloud
        awaitMain { cloud.childCount > 0 }

        // The loading view is hidden once the words are shown.
        assertEquals(View.GONE, activity.binding.loading.visibility)
        // The stand-in's members: full names, the user name where the full name is empty.
        assertEquals(listOf("Amélie Laurent", "Kenji Sato", "Lucía Gómez", "olek", "Noor Haddad"),
            cloud.children.map { (it as TextView).text.toString() }.toList())
        assertTrue(cloud.children.all { it.rotation in cloud.rotations.toList() })
        // Placement happens during layout, so a zero width would mean a word found no free place.
        cloud.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        cloud.layout(0, 0, 1080, 1600)
        assertTrue(cloud.children.all { it.width > 0 }) // each word found a free place (near the middle, at random)

        // The open action starts a VIEW intent for the translation URL.
        activity.binding.toolbar.menu.performIdentifierAction(R.id.open, 0)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(activity.getString(R.string.setting_crowdin_translation_url), opened.dataString)

        activity.binding.toolbar.children.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }
}
