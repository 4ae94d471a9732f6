/*
 * Robolectric tests, run with native graphics so bitmaps hold real pixels, that drive the app's
 * custom widgets one at a time. Each test builds a view from an AppTheme context and sizes it with
 * the package's layoutAt helper or explicit measure calls. It then checks a listener call, a
 * scroll delta, a drawable state or drawn pixels. No state is shared between tests.
 */
package com.ixtetro.ui.widget

import android.graphics.Canvas
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.MenuPopupWindow
import com.ixtetro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomViewsTest {
    /**
     * Wrapping the application in AppTheme gives the views and drawables built below that theme's
     * attributes.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    @Test
    fun proxyGridTellsItsExactWidthBeforeMeasuring() {
        val grid = ProxyGridRecyclerView(context)
        val widths = mutableListOf<Int>()
        grid.beforeWidthMeasurement = unnamed.WidthMeasurementListener { widths += it }
        grid.layoutAt(720, 300)
        // layoutAt already measured with an EXACTLY spec of 720, which the listener recorded. This
        // AT_MOST 500 pass must add nothing, so only exact widths are reported.
        grid.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        assertEquals(listOf(720), widths)
    }

    @Test
    fun mainPaneHostTellsTheOldSizeWhenItsWidthChanges() {
        val host = MainPaneHost(context)
        val sizes = mutableListOf<Pair<Int, Int>>()
        host.beforeWidthLayout = unnamed.WidthChangeListener { w, h -> sizes += w to h }
        host.layoutAt(800, 600)
        // Only the height changes here, 600 to 500, so no call is expected.
        host.layoutAt(800, 500)
        // The width goes 800 to 1200, so the listener gets the size of the previous layout, 800 by
        // 500, not the 800 by 600 from before.
        host.layoutAt(1200, 500)
        // The first entry, 0 to 0, is the size before the very first layout.
        assertEquals(listOf(0 to 0, 800 to 500), sizes)
    }

    @Test
    fun dashboardScrollsOnlyWithinTheBandInsideItsPadding() {
        val scroll = DashboardScrollView(context)
        scroll.clipToPadding = false
        scroll.setPadding(0, 50, 0, 50)
        // A 2000-tall child in a 600-tall view with 50 + 50 padding leaves a scroll range of 2000
        // - 500 = 1500.
        scroll.addView(View(context).apply { minimumHeight = 2000 }, ViewGroup.MarginLayoutParams(100, 2000))
        scroll.layoutAt(100, 600)
        // Band 50..550: a rect from 600 to 700 is brought to the band's bottom.
        assertEquals(150, scroll.computeScrollDeltaToGetChildRectOnScreen(Rect(0, 600, 100, 700)))
        // Never past the end of the content (2000 - 500).
        assertEquals(1500, scroll.computeScrollDeltaToGetChildRectOnScreen(Rect(0, 3000, 100, 3100)))
        // A rect at 100..200 already lies inside the 50..550 band, so no scroll is needed.
        assertEquals(0, scroll.computeScrollDeltaToGetChildRectOnScreen(Rect(0, 100, 100, 200)))
    }

    @Test
    fun popupMenuRowUnderThePointerShowsItsHoverBackground() {
        val list = MenuPopupWindow.MenuDropDownListView(context, false)
        list.adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, listOf("a", "b", "c")) {
            // Each row gets its own hover background, so the hovered state checked below is per
            // row.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = super.getView(position, convertView, parent).also {
                it.background = context.getDrawable(R.drawable.popup_menu_hover_background)
            }
        }
        val selector = context.getDrawable(R.drawable.popup_menu_list_selector) as PopupMenuListSelector
        list.selector = selector
        selector.setState(intArrayOf(android.R.attr.state_enabled))
        // The 300 by 600 layout makes the list create its rows, and the checks below expect all
        // three.
        list.layoutAt(300, 600)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        val second = rows[1]
        val time = SystemClock.uptimeMillis()
        // The only pointer event is a hover-enter 5 pixels into the second row, and that row alone
        // should turn hovered.
        list.dispatchGenericMotionEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_HOVER_ENTER, 10f, second.top + 5f, 0))
        val hovered = rows.map { (it.background as PopupMenuHoverBackground).drawable!!.state.contains(android.R.attr.state_hovered) }
        assertEquals(listOf(false, true, false), hovered)
        // Drawn only while hovered.
        assertTrue(second.drawn(300, second.height).getPixel(150, second.height / 2) != 0)
        // The first row is not hovered, so its background leaves the centre pixel fully
        // transparent.
        assertEquals(0, rows[0].background.let { bg -> Bitmap.createBitmap(300, 50, Bitmap.Config.ARGB_8888).also { bg.draw(Canvas(it)) } }.getPixel(150, 25))
        // The highlight sits shifted up-left by its own padding, drawn back in place.
        val insets = Rect().also { selector.drawable!!.getPadding(it) }
        // For example, insets of 4 left and 2 top turn outer bounds 0,0,200,48 into inner bounds
        // -4,-2,196,46, the same size moved up and left.
        selector.bounds = Rect(0, 0, 200, 48)
        assertEquals(Rect(-insets.left, -insets.top, 200 - insets.left, 48 - insets.top), selector.drawable!!.bounds)
    }

    @Test
    fun popupBackdropDrawsItsBackgroundWithoutBlurAndClipsItsHost() {
        val drawable = context.getDrawable(R.drawable.popup_window_backdrop) as PopupWindowBackdropDrawable
        val host = FrameLayout(context)
        host.background = drawable
        // Hiding and then showing the drawable runs its visibility change, after which the host is
        // expected to clip to its outline.
        drawable.setVisible(false, false)
        drawable.setVisible(true, false)
        assertTrue(host.clipToOutline)
        drawable.setBounds(0, 0, 100, 100)
        val canvas = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // drawBlurred gives false here, and the plain draw below must still paint the centre.
        assertFalse(drawable.drawBlurred(Canvas(canvas)))
        drawable.draw(Canvas(canvas))
        assertTrue(canvas.getPixel(50, 50) != 0)
        // The bitmap is cleared so that the next check sees only what the skipped draw paints.
        canvas.eraseColor(0)
        drawable.skipDraw = true
        drawable.draw(Canvas(canvas))
        assertEquals(0, canvas.getPixel(50, 50))
    }

    @Test
    fun wordCloudLaysOutEvenWhenTooSmallToPlaceAnything() {
        val cloud = WordCloudView(context, null)
        cloud.addView(TextView(context).apply { text = "name" })
        // Nothing fits at 2 by 2. This pass must not stop the 600 by 400 layout after it from
        // giving the child a size.
        cloud.layoutAt(2, 2)
        cloud.layoutAt(600, 400)
        assertTrue(cloud.getChildAt(0).width > 0)
    }
}
