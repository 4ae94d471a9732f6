/*
 * Drawable wrapper for popup menu rows whose inner drawable, loaded during inflate, is drawn only
 * while setHovered(true) is in effect. Each draw copies the wrapper bounds, lets a list callback
 * adjust them to the row's selection bounds, sizes the inner drawable to that row at the origin,
 * and translates the canvas to the row's corner.
 */
package com.ixtetro.ui.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.AbsListView;

import com.ixtetro.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PopupMenuHoverBackground extends DrawableWrapper
{
    private static final int[] HOVERED_STATE = {android.R.attr.state_enabled, android.R.attr.state_hovered};
    private boolean hoverVisible;
    private final Rect rowBounds = new Rect();

    public PopupMenuHoverBackground()
    {
        super(null);
    }

    @Override
    public boolean isStateful()
    {
        // Not stateful, so view state changes never reach it; hover arrives only through
        // setHovered.
        return false;
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.getClass();
        if (!this.hoverVisible)
        {
            return;
        }
        this.rowBounds.set(getBounds());
        Drawable.Callback callback = getCallback();
        AbsListView.SelectionBoundsAdjuster selectionBoundsAdjuster = callback instanceof AbsListView.SelectionBoundsAdjuster ? (AbsListView.SelectionBoundsAdjuster) callback : null;
        if (selectionBoundsAdjuster != null)
        {
            selectionBoundsAdjuster.adjustListItemSelectionBounds(this.rowBounds);
        }
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            // Example: a row adjusted to 16, 8, 300, 56 gives inner bounds 0, 0, 284, 48, drawn
            // after a translate of 16 and 8.
            drawable.setBounds(0, 0, this.rowBounds.width(), this.rowBounds.height());
        }
        float left = this.rowBounds.left;
        float top = this.rowBounds.top;
        int count = canvas.save();
        canvas.translate(left, top);
        try
        {
            super.draw(canvas);
        }
        finally
        {
            // Restoring in finally keeps the translation from reaching later drawing if the inner
            // draw throws.
            canvas.restoreToCount(count);
        }
    }

    @Override
    public boolean canApplyTheme()
    {
        Drawable drawable = getDrawable();
        return (drawable != null && drawable.canApplyTheme()) || super.canApplyTheme();
    }

    @Override
    public void inflate(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException
    {
        resources.getClass();
        parser.getClass();
        attrs.getClass();
        super.inflate(resources, parser, attrs, theme);
        // Set after super.inflate, so this drawable replaces whatever the wrapper's own inflation
        // set.
        setDrawable(resources.getDrawable(R.drawable.popup_menu_item_background, theme));
    }

    public final void setHovered(boolean hovered)
    {
        this.hoverVisible = hovered;
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            // The wild-card state is used when not hovered; since draw returns early then, only
            // hovered content is ever shown.
            drawable.setState(hovered ? HOVERED_STATE : StateSet.WILD_CARD);
        }
        invalidateSelf();
    }
}
