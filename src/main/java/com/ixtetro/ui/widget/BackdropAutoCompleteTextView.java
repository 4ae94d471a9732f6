/*
 * Creates an auto-complete field and, once the superclass has set up the dropdown, checks whether
 * the dropdown background is a PopupWindowBackdropDrawable; only then is that drawable anchored to
 * this view and set again as the dropdown background.
 */
package com.ixtetro.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

/**
 * An auto-complete text view that anchors its dropdown background to itself when that background is a
 * {@link PopupWindowBackdropDrawable}.
 */
public final class BackdropAutoCompleteTextView extends MaterialAutoCompleteTextView
{
    public BackdropAutoCompleteTextView(Context context)
    {
        this(context, null, 6);
    }

    public BackdropAutoCompleteTextView(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 4);
    }

    public BackdropAutoCompleteTextView(Context context, AttributeSet attributeSet, int flags)
    {
        // Bit 2 of flags drops the attribute set: the one-argument form passes 6, which has it,
        // while the two-argument form passes 4, which keeps the attributes.
        super(context, (flags & 2) != 0 ? null : attributeSet);
        Drawable drawable = getDropDownBackground();
        PopupWindowBackdropDrawable popupWindowBackdropDrawable = drawable instanceof PopupWindowBackdropDrawable ? (PopupWindowBackdropDrawable) drawable : null;
        if (popupWindowBackdropDrawable != null)
        {
            popupWindowBackdropDrawable.setAnchor(this);
            setDropDownBackgroundDrawable(popupWindowBackdropDrawable);
        }
    }
}
