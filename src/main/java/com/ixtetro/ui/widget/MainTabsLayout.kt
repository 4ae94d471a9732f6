/*
 * Hosts the main tabs and picks bottom navigation, a navigation rail or a permanent drawer from
 * the measured width. It can also make the bottom bar see-through so that content shows blurred
 * behind it. Each measure pass first sets navigation visibility and replays the last insets when
 * the bottom bar appears or disappears, then toggles the blur mode and measures. When blur is on
 * or has just changed, it updates every HomeTabLayout under the fragment container, pads each by
 * the bar height and re-measures the container if any of them changed. The insets handler stores
 * every snapshot and zeroes one bottom inset while the bottom bar is visible.
 */
package com.ixtetro.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixtetro.R
import com.ixtetro.base.themeColor
import kotlin.LazyThreadSafetyMode.NONE
import unnamed.ContainerInsetsListener
import unnamed.InsetValues
import unnamed.InsetsBuilderApi29
import unnamed.InsetsBuilderApi30
import unnamed.InsetsBuilderApi31
import unnamed.InsetsBuilderApi34
import unnamed.InsetsBuilderApi35
import unnamed.InsetsBuilderApi36
import unnamed.InsetsSnapshot
import unnamed.LegacyInsetsBuilder
import unnamed.MainTabsBinding
import unnamed.NavigationMode
import unnamed.ViewCallbacks
import unnamed.ViewHelpers
import unnamed.ViewInsets
import unnamed.ViewInsetsListeners
import unnamed.ViewSearchSequence
import unnamed.ViewUtils

class MainTabsLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    /**
     * Created on first use, once inflation has added the children. NONE adds no synchronization,
     * so it must be touched from one thread only.
     */
    private val binding by lazy(NONE) { MainTabsBinding.bind(this) }

    /**
     * Raw snapshot stored by handleWindowInsets, replayed to the fragment container when the
     * bottom bar's visibility flips.
     */
    var lastInsets: InsetsSnapshot? = null

    /**
     * Current blur mode, compared on every measure with the mode that is wanted.
     */
    var blurEnabled = false
    /**
     * Saved when blur turns on and restored when it turns off.
     */
    var savedBackground: Drawable? = null
    var savedBackgroundColor = Color.TRANSPARENT
    /**
     * Blur can only turn on after outside code sets this to true.
     */
    var blurAllowed = false

    init {
        // Every insets dispatch passes through handleWindowInsets in the companion object.
        ViewHelpers.setInsetsListener(this) { view, insets -> handleWindowInsets(this, view, insets) }
        ViewHelpers.installCallback(this, ViewCallbacks(2))
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Needs the inflated children, so it runs here rather than in init.
        ViewInsetsListeners.setOnApplyInsetsListener(binding.fragmentContainer, ContainerInsetsListener(0, this))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val density = resources.displayMetrics.density
        // Thresholds are in dp. At density 2.0, 1440 px is 720 dp and gives the permanent drawer,
        // 1300 px is 650 dp and gives the rail, and anything under 1200 px gives the bottom bar.
        val navigationMode = when {
            width >= 720f * density -> NavigationMode.PERMANENT
            width >= 600f * density -> NavigationMode.RAIL
            else -> NavigationMode.BOTTOM
        }

        // Computed before the visibilities change. True when the bottom bar is about to be shown
        // or hidden.
        val bottomVisibilityChanged = (binding.bottomNavigation.visibility == View.VISIBLE) !=
                (navigationMode == NavigationMode.BOTTOM)
        binding.bottomNavigation.visibility = if (navigationMode == NavigationMode.BOTTOM) View.VISIBLE else View.GONE
        binding.navigationRail.visibility = if (navigationMode == NavigationMode.RAIL) View.VISIBLE else View.GONE
        binding.navigationDrawer.visibility = if (navigationMode == NavigationMode.PERMANENT) View.VISIBLE else View.GONE
        if (bottomVisibilityChanged) {
            // The stored snapshot is untrimmed, so the container gets full insets at once.
            // requestApplyInsets then asks for a complete new pass.
            lastInsets?.let { ViewInsets.dispatchApplyInsets(binding.fragmentContainer, it) }
            requestApplyInsets()
        }

        // Requires the outside flag, hardware acceleration and platform blur support, all
        // rechecked on every measure.
        val useMixBlend = blurAllowed && isHardwareAccelerated && ViewUtils.supportsBlur(this)

        var blurChanged = false

        // Runs only when the mode switches, so the background is saved once per switch.
        if (blurEnabled != useMixBlend) {
            blurEnabled = useMixBlend
            if (useMixBlend) {
                savedBackground = binding.bottomNavigation.background
                savedBackgroundColor = ViewUtils.resolveBackgroundColor(
                    binding.bottomNavigation,
                    context.themeColor(R.attr.colorSurface)
                )
                binding.bottomNavigation.background = null
            } else {
                binding.bottomNavigation.background = savedBackground
            }

            // With the blurred bar the content extends behind it down to the parent's bottom
            binding.fragmentContainer.layoutParams =
                (binding.fragmentContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                    // With blur off, the container stops at the top of the bar again.
                    bottomToTop = if (useMixBlend) ConstraintLayout.LayoutParams.UNSET else binding.bottomNavigation.id
                    bottomToBottom = if (useMixBlend) ConstraintLayout.LayoutParams.PARENT_ID else ConstraintLayout.LayoutParams.UNSET
                }
            blurChanged = true
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Runs after super.onMeasure so the bar's measuredHeight is known. blurChanged also covers
        // the pass that turns blur off.
        if ((blurEnabled || blurChanged)) {
            val bottomBarHeight = if (binding.bottomNavigation.visibility == View.VISIBLE) {
                binding.bottomNavigation.measuredHeight
            } else {
                0
            }

            var blurredTabsFound = false

            ViewSearchSequence(6, binding.fragmentContainer).filterIsInstance<HomeTabLayout>().forEach { level ->
                val needsLayout = if (level.hasBackdropSource) {
                    var changed = level.updateBackdropState(blurEnabled)
                    level.bottomBarColor = savedBackgroundColor
                    // Blurred tabs get bottom padding equal to the bar height, for example 160 px,
                    // so their blurred strip lies under the bar. The padding is 0 when blur is
                    // off.
                    val bottomPadding = if (blurEnabled) bottomBarHeight else 0
                    if (level.paddingBottom != bottomPadding) {
                        level.setPadding(level.paddingLeft, level.paddingTop, level.paddingRight, bottomPadding)
                        // Cleared so that the next strip draw builds a new blur.
                        if (bottomPadding == 0) level.backdropBlur = null
                        changed = true
                    }
                    changed
                } else false

                if (needsLayout) {
                    level.forceLayout()
                    blurredTabsFound = true
                }
            }

            // The container is forced and re-measured with EXACTLY specs at its current measured
            // size, so the changed padding takes effect within this pass.
            if(blurredTabsFound) {
                binding.fragmentContainer.run {
                    forceLayout()
                    measure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY),
                    )
                }
            }
        }
    }

    companion object {
        const val ML_BACKDROP_FLAGS = 0

        // While the bottom navigation is shown, the bottom inset of type 519 is cleared
        @JvmStatic
        fun handleWindowInsets(layout: MainTabsLayout, view: View, insets: InsetsSnapshot): InsetsSnapshot {
            // Stored before any change, so replays carry the untrimmed values.
            layout.lastInsets = insets
            return if (layout.binding.bottomNavigation.visibility == View.VISIBLE) {
                insets.impl
                    .getInsets(519)
                    .let {
                        // The builder is chosen by API level and starts from the incoming insets.
                        // Only the 519 entry is replaced: left, top and right are kept and bottom
                        // becomes 0, so (0, 24, 0, 48) becomes (0, 24, 0, 0).
                        val sdk = Build.VERSION.SDK_INT
                        when {
                            sdk >= 36 -> InsetsBuilderApi36(insets)
                            sdk >= 35 -> InsetsBuilderApi35(insets)
                            sdk >= 34 -> InsetsBuilderApi34(insets)
                            sdk >= 31 -> InsetsBuilderApi31(insets)
                            sdk >= 30 -> InsetsBuilderApi30(insets)
                            sdk >= 29 -> InsetsBuilderApi29(insets)
                            else -> LegacyInsetsBuilder(insets)
                        }.apply {
                            setInsets(
                                519,
                                InsetValues.of(it.left, it.top, it.right, 0)
                            )
                        }.build()
                    }
            } else {
                insets
            }
        }

    }
}
