/*
 * Behavior for the scrolling child of a CoordinatorLayout that adapts to a HomeTabLayout parent.
 * While that parent reports it draws the backdrop, the behavior applies backdrop padding from the
 * backdrop view's measured height and the bottom bar height, then has the coordinator measure and
 * lay out the child with its own defaults; otherwise ScrollingViewBehavior does the work and
 * dependent-view changes are passed to it. Any AppBarLayout, plus the detail bottom bar if set,
 * counts as a dependency.
 */
package com.ixtetro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.AppBarLayout.ScrollingViewBehavior;

import unnamed.BackdropState;
import kotlin.jvm.internal.Intrinsics;

/**
 * A {@link ScrollingViewBehavior} for {@link HomeTabLayout}: while the layout draws its backdrop the child is
 * measured and laid out by the layout itself, otherwise the pinned bottom height is reserved.
 */
public final class HomeTabScrollingBehavior extends ScrollingViewBehavior
{
    public HomeTabScrollingBehavior(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        // A null attribute set throws NullPointerException here, after the superclass constructor
        // has run.
        attributeSet.getClass();
    }

    @Override
    public final boolean onMeasureChild(
            CoordinatorLayout coordinatorLayout,
            View child,
            int parentWidthMeasureSpec,
            int widthUsed,
            int parentHeightMeasureSpec,
            int heightUsed
    )
    {
        boolean drawsBackdrop = coordinatorLayout instanceof HomeTabLayout && ((HomeTabLayout) coordinatorLayout).getDrawsBackdrop$mobile();
        if (!drawsBackdrop)
        {
            return super.onMeasureChild(
                    coordinatorLayout,
                    child,
                    parentWidthMeasureSpec,
                    widthUsed,
                    parentHeightMeasureSpec,
                    coordinatorLayout instanceof HomeTabLayout ? ((HomeTabLayout) coordinatorLayout).getPinnedBottomHeight$mobile() : 0
            );
        }

        HomeTabLayout homeTabLayout = (HomeTabLayout) coordinatorLayout;
        BackdropState backdropState = homeTabLayout.backdropState;
        if (backdropState == null)
        {
            // If Intrinsics.throwIllegalState returns, false hands measuring back to the coordinator.
            Intrinsics.throwIllegalState("Required value was null.");

            return false;
        }

        homeTabLayout.applyBackdropPadding(backdropState, backdropState.getAppBarLayout().getMeasuredHeight(), homeTabLayout.getBottomBarHeight$mobile());
        // Without a detail bottom bar the child gets the bottom bar height extra: a 2000-pixel
        // parent with a 150-pixel bar becomes 2150 in the same mode, with no height marked as
        // used.
        coordinatorLayout.onMeasureChild(
                child,
                parentWidthMeasureSpec,
                widthUsed,
                View.MeasureSpec.makeMeasureSpec(
                        View.MeasureSpec.getSize(parentHeightMeasureSpec) + (homeTabLayout.getDetailBottomBar$mobile() == null ? homeTabLayout.getBottomBarHeight$mobile() : 0),
                        View.MeasureSpec.getMode(parentHeightMeasureSpec)
                ),
                0
        );

        // True tells the coordinator this child is already measured.
        return true;
    }

    @Override
    public final boolean onLayoutChild(CoordinatorLayout coordinatorLayout, View child, int layoutDirection)
    {
        if (coordinatorLayout instanceof HomeTabLayout && ((HomeTabLayout) coordinatorLayout).getDrawsBackdrop$mobile())
        {
            coordinatorLayout.onLayoutChild(child, layoutDirection);

            return true;
        }

        super.onLayoutChild(coordinatorLayout, child, layoutDirection);

        // Both branches return true, so the coordinator does not lay the child out again.
        return true;
    }

    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout coordinatorLayout, View child, View dependency)
    {
        dependency.getClass();

        if (!(coordinatorLayout instanceof HomeTabLayout) || !((HomeTabLayout) coordinatorLayout).getDrawsBackdrop$mobile())
        {
            super.onDependentViewChanged(coordinatorLayout, child, dependency);
        }

        return false;
    }

    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
    {
        HomeTabLayout homeTabLayout = parent instanceof HomeTabLayout ? (HomeTabLayout) parent : null;
        View detailBottomBar = homeTabLayout != null ? homeTabLayout.getDetailBottomBar$mobile() : null;

        // Outside a HomeTabLayout the bar is null, so only AppBarLayouts match.
        return dependency == detailBottomBar || dependency instanceof AppBarLayout;
    }
}
