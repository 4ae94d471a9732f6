/*
 * Wraps a popup-menu highlight drawable so it is drawn shifted by the captured padding, with the
 * hotspot converted into that shifted space. inflate loads the highlight and stores its padding in
 * insets, and onBoundsChange and draw both rely on it: the inner bounds move up-left by the
 * insets, and draw translates the canvas back by the same amount plus the bounds origin.
 * setHotspot only records coordinates, and draw applies them once. setState looks up the hosting
 * ListView, attaches a MenuHoverObserver at most once, and measures a detached list before passing
 * the state on.
 */
package com.ixtetro.ui.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.ixtetro.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import androidx.appcompat.widget.MenuPopupWindow.MenuDropDownListView;

import kotlin.sequences.SequencesKt;

import unnamed.MenuHoverObserver;

/**
 * List selector for popup menus. Draws the highlight drawable offset by its padding and applies
 * hotspot changes on the next draw.
 */
public final class PopupMenuListSelector extends DrawableWrapper {
    public PopupMenuListSelector() {
        super(null);
    }

    /**
     * Static delegate to unwrapCallback, so other classes can reach the one-level callback unwrap.
     */
    public static Drawable.Callback unwrapDrawableCallback(Drawable.Callback callback) {
        return unwrapCallback(callback);
    }

    /**
     * Returns the callback of the given callback if it is itself a drawable, otherwise {@code null}.
     */
    private static final Drawable.Callback unwrapCallback(Drawable.Callback callback) {
        Drawable drawable = callback instanceof Drawable ? (Drawable) callback : null;
        return drawable != null ? drawable.getCallback() : null;
    }

    /**
     * Padding of the highlight drawable, used to offset it while drawing.
     */
    private final Rect insets = new Rect();

    /**
     * {@code true} if a {@link MenuDropDownListView} implementation is observed for this selector.
     */
    private boolean observesMenuHover;

    {
        // No hotspot is pending at the start; draw treats a NaN hotspotX as the "none pending"
        // sentinel, so a real coordinate of 0 still counts as pending.
        this.hotspotX = Float.NaN;
    }

    /**
     * Pending hotspot coordinates, applied on the next draw; {@code hotspotX} is NaN when none is pending.
     */
    private float hotspotX;
    /**
     * Only read when hotspotX is not NaN; it has no sentinel of its own.
     */
    private float hotspotY;

    @Override
    public boolean canApplyTheme() {
        // Themeable if the wrapped highlight accepts a theme; with a null inner drawable the
        // answer comes from super alone.
        Drawable drawable = this.getDrawable();
        return (drawable != null && drawable.canApplyTheme()) ||
                super.canApplyTheme();
    }

    @Override
    public void draw(Canvas canvas) {
        // Origin for drawing is the bounds corner plus the padding. Example: bounds left 10 and
        // insets.left 4 give left 14, so a pending hotspotX of 30 is applied as 16 to the inner
        // drawable.
        float left = this.getBounds().left + insets.left;
        float top = this.getBounds().top + insets.top;
        if (!Float.isNaN(hotspotX)) {
            super.setHotspot(hotspotX - left, hotspotY - top);
            // Cleared after use so the same coordinates are not reapplied on every later draw;
            // setHotspot sets a new pair and invalidates.
            hotspotX = Float.NaN;
        }
        // restoreToCount runs in finally, so the caller's canvas matrix is restored even if the
        // inner draw throws.
        int saveCount = canvas.save();
        canvas.translate(left, top);
        try {
            super.draw(canvas);
        } finally {
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        super.inflate(r, parser, attrs, theme);
        // Replaces whatever super.inflate set, and the padding is read only after this, so insets
        // come from the highlight just set; insets are not refreshed anywhere else.
        this.setDrawable(r.getDrawable(R.drawable.popup_menu_list_highlight, theme));
        this.getPadding(insets);
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so the framework keeps calling setState, which both hooks the list and
        // forwards the state.
        return true;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        Drawable drawable = this.getDrawable();
        // Inner bounds keep the full size but move up-left by the insets, so after draw's
        // translate they land exactly on the wrapper's bounds. Example: bounds 200x48 with insets
        // 4,2 give (-4,-2,196,46). Nothing happens before a drawable is set.
        if (drawable != null)
            drawable.setBounds(-insets.left, -insets.top,
                    bounds.width() - this.insets.left,
                    bounds.height() - this.insets.top);
    }

    @Override
    public void setHotspot(float x, float y) {
        // Only stored here; draw converts it by subtracting the same origin it translates the
        // canvas by.
        this.hotspotX = x;
        this.hotspotY = y;
        this.invalidateSelf();
    }

    @Override
    public boolean setState(int[] stateSet) {
        // Walk up the callback chain to find the hosting ListView.
        final Drawable.Callback callback = this.getCallback();
        final android.widget.ListView object = (android.widget.ListView) SequencesKt.firstOrNull(SequencesKt.filter
                        (SequencesKt.generateSequence(callback,
                                PopupMenuListSelector::unwrapDrawableCallback), it -> it instanceof ListView)
        );
        // The flag limits this to one MenuHoverObserver per selector, even though setState runs on
        // every state change; the observer instance is not kept.
        if (!this.observesMenuHover && object instanceof MenuDropDownListView) {
            new MenuHoverObserver(object);
            this.observesMenuHover = true;
        }

        // Only a list that is detached and still reports zero top padding is measured, with an
        // exact size of zero in both dimensions, before the state is forwarded.
        if (object != null && !object.isAttachedToWindow() && object.getListPaddingTop() == 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);
            object.measure(spec, spec);
        }
        return super.setState(stateSet);
    }


}
