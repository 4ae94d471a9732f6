/*
 * Scroll view that, when clipToPadding is off, works out the scroll needed to bring a child
 * rectangle on screen by treating only the band inside the top and bottom padding as visible,
 * instead of using the superclass result.
 */
package com.ixtetro.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import androidx.core.math.MathUtils;

public final class DashboardScrollView extends NestedScrollView
{
    public DashboardScrollView(Context context)
    {
        this(context, null);
    }

    public DashboardScrollView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    /**
     * When not clipping to padding, only the area inside the padding counts as visible.
     */
    @Override
    public final int computeScrollDeltaToGetChildRectOnScreen(Rect rect)
    {
        rect.getClass();

        if (getClipToPadding() || getChildCount() == 0)
        {
            return super.computeScrollDeltaToGetChildRectOnScreen(rect);
        }

        int deltaY;
        int height = getHeight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int visibleHeight = height - paddingTop - paddingBottom;
        // If padding takes the whole height there is no visible band, so no scroll is asked for.
        if (visibleHeight <= 0)
        {
            return 0;
        }

        int top = getScrollY();
        int scrollableHeight = top + getPaddingTop();
        int scrollableBottom = scrollableHeight + visibleHeight;
        boolean tooTall = rect.height() > visibleHeight;

        // Example: scrollY 0, top padding 50 and visible height 500 give a band of 50 to 550; a
        // rect from 600 to 700 is below it and fits, so delta is 700 minus 550, or 150, while a
        // rect taller than the band aligns its top instead.
        if ((rect.top > scrollableHeight) && (rect.bottom > scrollableBottom))
        {
            deltaY = tooTall ? (rect.top - scrollableHeight) : (rect.bottom - scrollableBottom);
        }
        else
        {
            int deltaY2 = rect.top;

            // A rect above the band gives a negative delta; one inside the band or spanning both
            // edges gives 0.
            if ((deltaY2 < scrollableHeight) && (rect.bottom < scrollableBottom))
            {
                deltaY = tooTall ? (rect.bottom - scrollableBottom) : (rect.top - scrollableHeight);
            }
            else
            {
                deltaY = 0;
            }
        }

        View child = getChildAt(0);

        ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
        childLayoutParams.getClass();

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) childLayoutParams;

        // Assumes the child has MarginLayoutParams; any other type throws ClassCastException.
        int actualHeight = child.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

        int scrollableDistance = actualHeight - visibleHeight;
        if (scrollableDistance < 0)
        {
            scrollableDistance = 0;
        }

        // The bounds passed are the deltas that would land at scroll 0 and at the bottom of the
        // content.
        return MathUtils.clamp(deltaY, -getScrollY(), scrollableDistance - getScrollY());
    }
}
