/*
 * Tests SparklineView with values that arrive after the first layout, including a second series
 * set while a frame is running. The file also holds the layoutAt and drawn helpers used by the
 * package's other widget tests.
 */
package com.ixtetro.ui.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import com.ixtetro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * Measures with EXACTLY specs and lays out at the origin, as a parent of fixed size would.
 */
fun View.layoutAt(width: Int, height: Int) {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(0, 0, width, height)
}

/**
 * Renders the view into a new ARGB bitmap of the given size, where untouched pixels read as 0.
 */
fun View.drawn(width: Int, height: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SparklineViewTest {
    @Test
    fun drawsValuesThatArriveAfterLayoutAndScrollsTheNextSeriesIn() {
        val view = SparklineView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        // Laid out empty, as a screen shows it before the first values come.
        view.layoutAt(400, 200)
        view.setValues(listOf(1f, 3f, 2f, 5f))
        // Four values leave three gaps, so xStep is contentWidth / 3.
        assertEquals(view.contentWidth / 3, view.xStep, 0.001f)
        assertTrue(view.isLayoutRequested)
        // setValues requested a new layout, and this pass is what gives lineView a width and a
        // path.
        view.layoutAt(400, 200)
        assertTrue(view.lineView.width > 0)
        assertNotNull(view.lineView.linePath)
        val bitmap = view.drawn(400, 200)
        val lineColor = view.linePaint.color
        // Scans all 400 by 200 pixels for one that exactly matches the line paint's colour.
        assertTrue((0 until 400).any { x -> (0 until 200).any { y -> bitmap.getPixel(x, y) == lineColor } })

        // The series shifted by one waits for the running scroll, then comes in with its range animated.
        assertTrue(view.frameActive)
        view.setValues(listOf(3f, 2f, 5f, 9f))
        assertEquals(listOf(1f, 3f, 2f, 5f), view.values)
        // After 1100 ms the pending series is expected to have replaced values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(listOf(3f, 2f, 5f, 9f), view.values)
        assertNull(view.pendingValues)
        // 400 ms more lets the range animation finish, leaving startMax at targetMax and no
        // animator.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(view.targetMax, view.startMax, 0.001f)
        assertNull(view.animator)
    }
}
