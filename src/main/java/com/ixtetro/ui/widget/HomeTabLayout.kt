/*
 * Draws a blurred copy of a source layout behind the app bar, behind an optional detail bottom bar
 * and across the bottom padding strip, but only on API 31 and above. attachBackdrop records a
 * BackdropState with the views and their original backgrounds. updateBackdropState then swaps
 * those backgrounds out or back in and toggles recording on the source layout, and drawsBackdrop
 * reads that recording flag. drawChild and dispatchDraw each set the shared clipRect just before
 * calling drawBackdrop, which builds BackdropBlur and BackdropCache objects on first use and
 * caches them until disable or detach. While attached, a bottom-gravity snackbar child is handed
 * to a SnackbarInsetListener registered as a pre-draw listener.
 */
package com.ixtetro.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.ixtetro.R
import com.ixtetro.base.themeColor
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.BaseTransientBottomBar.Behavior
import unnamed.BackdropBlur
import unnamed.BackdropCache
import unnamed.BackdropState
import unnamed.ScrollingPaddingListener
import unnamed.SnackbarInsetListener
import unnamed.ViewUtils

open class HomeTabLayout
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : CoordinatorLayout(context, attrs) {

    // Null until attachBackdrop runs. While it is null nothing is drawn and updateBackdropState
    // returns false.
    @JvmField internal var backdropState: BackdropState? = null
    // Built on the first scrim draw and dropped on disable or detach, so the next scrim draw
    // builds it again.
    private var backdropCache: BackdropCache? = null
    // Blur for the non-scrim areas, which are the bottom strip and the detail bar. MainTabsLayout
    // also clears it when it resets the bottom padding to 0.
    internal var backdropBlur: BackdropBlur? = null

    private val surfaceColor = context.themeColor(R.attr.colorSurface)
    // Scratch rectangle shared by all draw paths. Each caller sets it immediately before
    // drawBackdrop, which reads it as the area to fill.
    private val clipRect = Rect()

    private val preDrawListener = SnackbarInsetListener(this)

    // Notified by applyBackdropPadding only when the source layout's padding actually changes.
    internal val scrollingPadding: MutableSet<ScrollingPaddingListener> = mutableSetOf()

    open val coversHomeNavigation: Boolean = true

    internal val hasBackdropSource: Boolean get() = backdropState != null
    // indexOfChild gives -1 when no state is attached or the source layout is not a direct child.
    val sourceDrawingIndex: Int get() = indexOfChild(backdropState?.sourceLayout)

    // True only when a state is attached and its source layout is recording. This is the single
    // switch that every draw path checks.
    internal val drawsBackdrop: Boolean
        get() {
        val state = backdropState
        return state != null && state.sourceLayout?.recordingEnabled == true
    }

    // Returns true only when the mode really changes. It returns false when no state is attached
    // or when enabled already equals drawsBackdrop. Enabling removes the app bar background, the
    // status-bar foreground and the header background so the blur shows through, and starts
    // recording. Disabling restores the saved drawables.
    fun updateBackdropState(enabled: Boolean): Boolean {
        val state = backdropState ?: return false
        val source = state.sourceLayout
        if (enabled == drawsBackdrop) return false

        state.appBarLayout.apply {
            background = if (enabled) null else state.appBarBackground
            setStatusBarForeground(if (enabled) null else state.statusBarForeground)
        }
        state.headerContent.background = if (enabled) null else state.headerBackground
        source.apply {
            // While recording, clipToPadding is forced off. When disabled, the source's saved
            // original value comes back.
            clipToPadding = !enabled && state.sourceClipToPadding
            // Through the setter, which also drops the padding clip and the recording when off.
            `setRecordingEnabled$mobile`(enabled)

        }

        // Disabling zeroes the backdrop padding and drops both cached blurs, so re-enabling builds
        // them afresh.
        if (!enabled) {
            applyBackdropPadding(state, 0, 0)
            backdropCache = null
            backdropBlur = null
        }
        return true
    }

    // Tint passed to the non-scrim blur. MainTabsLayout sets it to the bottom navigation's
    // resolved background color.
    var bottomBarColor = surfaceColor

    init {
        // Lets children draw into the bottom padding, the area dispatchDraw covers with the
        // blurred strip.
        clipToPadding = false
    }

    internal open val detailBottomBar: View? get() = null

    // Measured height of detailBottomBar, or 0 when there is none or it is GONE. An INVISIBLE bar
    // still counts.
    internal val pinnedBottomHeight: Int get() =
        detailBottomBar?.takeUnless { it.visibility == View.GONE }?.measuredHeight ?: 0

    // When covering the home navigation, the bottom padding set by MainTabsLayout stands for the
    // bar height.
    internal val bottomBarHeight: Int get() =
        if(coversHomeNavigation) paddingBottom else pinnedBottomHeight

    internal val topBarHeight: Int get() = backdropState?.sourceLayout?.paddingTop ?: 0

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // Drawn after the children so the strip lies on top of them. For example, height 2000 with
        // paddingBottom 160 gives clipRect (0, 1840, width, 2000).
        if (coversHomeNavigation && drawsBackdrop && paddingBottom > 0) {
            clipRect.set(0, height - paddingBottom, width, height)
            drawBackdrop(canvas, scrim = false)
        }
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // The backdrop goes down just before the app bar itself, so the bar's own content draws
        // over the scrim blur.
        if (drawsBackdrop && child == backdropState?.appBarLayout) {
            val appBarLayout = child as AppBarLayout
            clipRect.set(appBarLayout.left, appBarLayout.top, appBarLayout.right, appBarLayout.bottom)
            drawBackdrop(canvas, scrim = true)
        }

        if (drawsBackdrop && child == detailBottomBar) {
            clipRect.set(child.left, child.top, child.right, child.bottom)
            drawBackdrop(canvas, scrim = false)
        }

        return super.drawChild(canvas, child, drawingTime)
    }

    private fun drawBackdrop(canvas: Canvas, scrim: Boolean) {
        // Below API 31 nothing is drawn, even though drawsBackdrop can still be true.
        if (Build.VERSION.SDK_INT < 31) return

        val state = checkNotNull(backdropState)

        // 20 dp blur radius, for example 40 px at density 2.0.
        val radius = 20f * resources.displayMetrics.density
        val surface = surfaceColor
        // Non-scrim areas use the single lazily created backdropBlur, tinted with bottomBarColor.
        if (!scrim) {
            (backdropBlur ?: BackdropBlur(surface, radius).also { backdropBlur = it }).draw(
                canvas,
                clipRect,
                state.sourceLayout,
                bottomBarColor,
                false
            )
            return
        }

        val cache = backdropCache ?: BackdropCache(
            radius,
            surface,
            state.regionProvider
        ).also { backdropCache = it }
        val blur = cache.primaryBlur

        val gradientRect = cache.firstRegion
        val scrollRect = cache.secondRegion
        val source = state.sourceLayout
        val scrim = state.scrimColor
        val solidPaint = cache.paint
        val clip = clipRect
        val motion = cache.regionProvider

        // Without a split into two regions the whole area is drawn with a single blur
        if (motion == null || !(motion.fillRegions(gradientRect, scrollRect) as Boolean)) {
            // The secondary blur is released whenever the split is not in use.
            cache.secondaryBlur = null
            blur.draw(canvas, clip, source, scrim, false)
            return
        }

        // On the split path, the whole clip is first filled with the scrim color, then each
        // region's blur is drawn over it.
        solidPaint.color = scrim
        canvas.drawRect(clip, solidPaint)

        (cache.secondaryBlur ?: BackdropBlur(cache.color, cache.radius).also { cache.secondaryBlur = it })
            .let { fade ->
                gradientRect.set(gradientRect.left, clip.top, gradientRect.right, clip.bottom)
                // Each region keeps its own left and right edges but spans the clip's full height.
                // intersect trims it to the clip and skips the draw when nothing overlaps. For
                // example, region x 0..300 against clip x 0..1080, y 0..200 draws 0..300 by
                // 0..200.
                if (gradientRect.intersect(clip)) {
                    blur.draw(canvas, gradientRect, source, scrim, true)
                }
                scrollRect.set(scrollRect.left, clip.top, scrollRect.right, clip.bottom)
                if (scrollRect.intersect(clip)) {
                    fade.draw(canvas, scrollRect, source, scrim, true)
                }
            }
    }

    // The pre-draw listener is removed and every view it tracks is released before super runs. The
    // blurs are dropped so a later attach rebuilds them.
    override fun onDetachedFromWindow() {
        if (coversHomeNavigation) {
            viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            preDrawListener.trackedViews.keys.toList().forEach(preDrawListener::release)
        }
        backdropCache = null
        backdropBlur = null
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (coversHomeNavigation) viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)

        // The cast requires every child's layout params to be CoordinatorLayout.LayoutParams.
        val lp = child.layoutParams as CoordinatorLayout.LayoutParams
        // A bottom-gravity snackbar child loses its gravity and is handed to the pre-draw listener
        // instead.
        if (coversHomeNavigation && lp.gravity == Gravity.BOTTOM && lp.behavior is Behavior) {
            lp.gravity = Gravity.NO_GRAVITY
            preDrawListener.snackbarView = child
        }
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)

        if (coversHomeNavigation) {
            if (child == preDrawListener.snackbarView) preDrawListener.snackbarView = null
            preDrawListener.release(child)
        }

        // Bottom gravity on a snackbar child is cleared on removal too, whatever the value of
        // coversHomeNavigation.
        val lp = child.layoutParams as CoordinatorLayout.LayoutParams
        if (lp.gravity == Gravity.BOTTOM && lp.behavior is Behavior) {
            lp.gravity = Gravity.NO_GRAVITY
        }
    }

    override fun onDescendantInvalidated(child: View, target: View) {
        super.onDescendantInvalidated(child, target)

        // Redraws this whole layout whenever the recorded source changes, since every backdrop
        // area copies it.
        if (drawsBackdrop && child == backdropState?.sourceLayout) {
            invalidate()
        }
    }

    fun attachBackdrop(
        appBarLayout: AppBarLayout,
        headerContent: View,
        sourceLayout: BackdropSourceLayout,
        contentContainer: View,
    ) {
        // Replaces any earlier state without restoring that state's backgrounds. The app bar's
        // resolved background color is stored alongside the views, with the surface color as
        // fallback.
        backdropState = BackdropState(
            appBarLayout,
            headerContent,
            sourceLayout,
            contentContainer,
            ViewUtils.resolveBackgroundColor(appBarLayout, surfaceColor),
            null,
        )
    }

    // Does nothing when both paddings already match. Otherwise the content container gets matching
    // negative margins, so a top padding of 120 gives topMargin -120. Scrolling listeners are
    // notified afterwards.
    fun applyBackdropPadding(state: BackdropState, topPadding: Int, bottomPadding: Int) {
        val source = state.sourceLayout
        if (source.paddingTop == topPadding && source.paddingBottom == bottomPadding) return

        source.setPadding(source.paddingLeft, topPadding, source.paddingRight, bottomPadding)

        val params = state.contentContainer.layoutParams as FrameLayout.LayoutParams
        params.topMargin = -topPadding
        params.bottomMargin = -bottomPadding
        state.contentContainer.layoutParams = params

        scrollingPadding.forEach { it.onPaddingChanged() }
    }
}
