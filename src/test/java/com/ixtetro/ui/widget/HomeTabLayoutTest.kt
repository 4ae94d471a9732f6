/*
 * Robolectric tests of HomeTabLayout's backdrop mode: an app bar sits over a BackdropSourceLayout
 * inside a real activity, so the views are attached to a window. Each test passes the app bar, its
 * toolbar, the source and its content to attachBackdrop. It then switches the backdrop with
 * updateBackdropState and checks the app bar background, the source's clip, its position and
 * padding, and the content's margin.
 */
package com.ixtetro.ui.widget

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTabLayoutTest {
    @Test
    fun switchingTheBackdropOffGivesBackgroundsAndFullDrawingBack() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val layout = HomeTabLayout(activity)
        val appBar = AppBarLayout(activity).apply { addView(MaterialToolbar(activity)) }
        val source = BackdropSourceLayout(activity)
        val content = View(activity)
        source.addView(content)
        layout.addView(appBar)
        layout.addView(source)
        activity.setContentView(layout)
        // This is kept to show that switching off restores this very background object.
        val appBarBackground = appBar.background
        layout.attachBackdrop(appBar, appBar.getChildAt(0), source, content)

        // true is expected here, and again when switching off below. Switching on removes the app
        // bar's background.
        assertTrue(layout.updateBackdropState(true))
        assertNull(appBar.background)
        // Padding of 40 top and 20 bottom, then an exact 100 by 200 layout, should leave the
        // source with a clip while the backdrop is on.
        source.setPadding(0, 40, 0, 20)
        source.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        source.layout(0, 0, 100, 200)
        assertNotNull(source.clipBounds)

        assertTrue(layout.updateBackdropState(false))
        assertEquals(appBarBackground, appBar.background)
        // Through BackdropSourceLayout's setter: the clip to the padding band goes with the recording.
        assertNull(source.clipBounds)
    }

    @Test
    fun scrollingBehaviorPadsTheSourceUnderTheBlurredAppBarAndPutsItBelowOtherwise() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val layout = HomeTabLayout(activity).apply { setPadding(0, 0, 0, 30) }
        val appBar = AppBarLayout(activity).apply { addView(MaterialToolbar(activity)) }
        val source = BackdropSourceLayout(activity)
        val content = View(activity)
        source.addView(content)
        layout.addView(appBar)
        layout.addView(source, CoordinatorLayout.LayoutParams(-1, -1).apply {
            // An empty attribute set is enough to construct the behavior.
            behavior = HomeTabScrollingBehavior(activity, Robolectric.buildAttributeSet().build())
        })
        activity.setContentView(layout)
        layout.attachBackdrop(appBar, appBar.getChildAt(0), source, content)
        // With the backdrop on, the source is expected at the top under the app bar, still 800
        // tall. Its top padding is the bar's measured height and its bottom padding is the
        // layout's 30.
        layout.updateBackdropState(true)
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout.layout(0, 0, 400, 800)

        val barHeight = appBar.measuredHeight
        assertTrue(barHeight > 0)
        assertEquals(listOf(0, barHeight, 30, 800), listOf(source.top, source.paddingTop, source.paddingBottom, source.height))
        // A top margin of -barHeight against a top padding of barHeight puts the content back at
        // the source's top edge.
        assertEquals(-barHeight, (content.layoutParams as FrameLayout.LayoutParams).topMargin)

        // With the backdrop off, the source is expected below the bar with a top padding of 0.
        layout.updateBackdropState(false)
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout.layout(0, 0, 400, 800)
        assertEquals(listOf(barHeight, 0), listOf(source.top, source.paddingTop))
    }
}
