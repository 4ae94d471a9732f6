/*
 * Frame layout that tells an optional WidthChangeListener when its width changes, after the
 * superclass has handled the new size.
 */
package com.ixtetro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.WidthChangeListener;

/**
 * Notifies {@link #getBeforeWidthLayout$mobile()} with the previous size whenever the width changes.
 */
public final class MainPaneHost extends FrameLayout
{
    public WidthChangeListener beforeWidthLayout;

    public MainPaneHost(Context context)
    {
        this(context, null);
    }

    public MainPaneHost(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public final WidthChangeListener getBeforeWidthLayout$mobile()
    {
        return this.beforeWidthLayout;
    }

    public final void setBeforeWidthLayout$mobile(WidthChangeListener beforeWidthLayout)
    {
        this.beforeWidthLayout = beforeWidthLayout;
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A change in height alone never notifies the listener.
        if (width != oldWidth)
        {
            WidthChangeListener beforeWidthLayout = this.beforeWidthLayout;
            if (beforeWidthLayout != null)
            {
                // The old size is passed, not the new one: going from 800x600 to 1200x600 passes
                // 800 and 600, and the first layout from nothing passes 0 and 0.
                beforeWidthLayout.onWidthChanged(oldWidth, oldHeight);
            }
        }
    }
}
