/*
 * HomeTabLayout variant that never covers the home navigation and, on each measure, decides
 * whether the backdrop is drawn before measuring its children. When updateBackdropState reports a
 * change, it switches custom child drawing order and strips or restores the saved backgrounds of
 * the tab layout view and detail bottom bar. It also pairs the BackdropSourceLayout in
 * backdropState2 with an EditorBackdropCard found as the first child of the state's content view,
 * and repaints that card after layout and whenever the source is invalidated. setBackdropTargets
 * supplies the views and records their original backgrounds.
 */
package com.ixtetro.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import unnamed.EditorBackdropState;
import unnamed.ViewCallback;
import unnamed.ViewCallbacks;
import unnamed.ViewListener;
import unnamed.ViewUtils;

/**
 * A {@link HomeTabLayout} whose tab layout and optional detail bottom bar ({@link #getDetailBottomBar$mobile()})
 * drop their own backgrounds while the backdrop is drawn.
 */
public final class DetailBackdropLayout extends HomeTabLayout
{
    public Drawable tabLayoutBackground;
    public View tabLayoutView;
    public Drawable bottomBarBackground;
    public View detailBottomBar;
    public EditorBackdropState backdropState2;
    public boolean backdropEnabled;
    public static final int DEFAULT_FLAGS = 0;

    @Override
    public boolean getCoversHomeNavigation()
    {
        return false;
    }

    @Override
    public View getDetailBottomBar$mobile()
    {
        return this.detailBottomBar;
    }

    public DetailBackdropLayout(Context context)
    {
        this(context, null);
    }

    public DetailBackdropLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        ViewCallbacks.setListener(this, new ViewListener(16, this));
        ViewCallbacks.setCallback(this, new ViewCallback(2));
    }

    @Override
    public final void onDescendantInvalidated(View view, View view2)
    {
        view.getClass();
        view2.getClass();
        super.onDescendantInvalidated(view, view2);

        EditorBackdropState backdropState2 = this.backdropState2;
        // The card draws the source's recording, so a change inside the source must also repaint
        // the card.
        if (backdropState2 != null && view == (BackdropSourceLayout) backdropState2.source)
        {
            EditorBackdropCard backdropCard = (EditorBackdropCard) backdropState2.card;
            if (backdropCard != null)
            {
                backdropCard.invalidate();
            }
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Layout can move the card or source, and the card's drawing depends on their window
        // offset.
        EditorBackdropState backdropState2 = this.backdropState2;
        if (backdropState2 != null)
        {
            EditorBackdropCard backdropCard = (EditorBackdropCard) backdropState2.card;
            if (backdropCard != null)
            {
                backdropCard.invalidate();
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A backdrop needs the flag, hardware acceleration and ViewUtils' check; enabled also
        // needs a source index of 0 or more.
        boolean backdropEnabled = this.backdropEnabled && isHardwareAccelerated() && ViewUtils.supportsBlur(this);
        boolean enabled = backdropEnabled && getSourceDrawingIndex() >= 0;

        if (updateBackdropState(enabled))
        {
            setChildrenDrawingOrderEnabled(enabled);

            View tabLayoutView = this.tabLayoutView;
            if (tabLayoutView != null)
            {
                // The saved drawable comes back when the backdrop is off, so it is only as current
                // as the last setBackdropTargets call.
                tabLayoutView.setBackground(enabled ? null : this.tabLayoutBackground);
            }

            View bottomBar = getDetailBottomBar$mobile();
            if (bottomBar != null)
            {
                bottomBar.setBackground(enabled ? null : this.bottomBarBackground);
            }
        }

        EditorBackdropState backdropState2 = this.backdropState2;
        if (backdropState2 != null)
        {
            BackdropSourceLayout source = (BackdropSourceLayout) backdropState2.source;
            ViewGroup content = (ViewGroup) backdropState2.content;
            EditorBackdropCard backdropCard = null;

            // A card is looked for whenever the backdrop is allowed, even without a source index,
            // but only as the first child of a visible content view.
            if (backdropEnabled && content.getVisibility() == VISIBLE)
            {
                View child = content.getChildAt(0);

                backdropCard = child instanceof EditorBackdropCard ? (EditorBackdropCard) child : null;
            }

            EditorBackdropCard currentCard = (EditorBackdropCard) backdropState2.card;
            if (currentCard != backdropCard)
            {
                // The old card is detached from the source first so it stops drawing the
                // recording.
                if (currentCard != null)
                {
                    currentCard.setBackdropSource$mobile(null);
                }

                backdropState2.card = backdropCard;

                // While a card is present the source records for the editor, so its node survives
                // even with recordingEnabled off; the background view also swaps between the
                // editor and default drawables.
                source.setRecordForEditor$mobile(backdropCard != null);

                ((View) backdropState2.backgroundView).setBackground(backdropCard != null ? (ColorDrawable) backdropState2.editorBackground : (Drawable) backdropState2.defaultBackground);

                if (backdropCard != null)
                {
                    backdropCard.setBackdropSource$mobile(source);
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Draws the backdrop source first, keeping the other children in their order.
    @Override
    public final int getChildDrawingOrder(int childCount, int index)
    {
        // Example with four children and the source at index 2: positions 0 to 3 draw children 2,
        // 0, 1, 3.
        int countToSource = getSourceDrawingIndex();
        if (countToSource < 0)
        {
            return index;
        }
        if (index == 0)
        {
            return countToSource;
        }

        return index <= countToSource ? index - 1 : index;
    }

    public static void setBackdropTargets(DetailBackdropLayout detailBackdropLayout, TabLayout tabLayoutView, ViewGroup bottomBar, int flags)
    {
        Drawable bottomDrawable = null;

        // Bit 1 of flags drops the tab layout view and bit 2 drops the bottom bar.
        if ((flags & 1) != 0)
        {
            tabLayoutView = null;
        }
        if ((flags & 2) != 0)
        {
            bottomBar = null;
        }

        detailBackdropLayout.tabLayoutView = tabLayoutView;
        // Backgrounds are captured now, so this must run while the views still have their own
        // backgrounds, before a measure pass has cleared them.
        detailBackdropLayout.tabLayoutBackground = tabLayoutView != null ? tabLayoutView.getBackground() : null;
        detailBackdropLayout.detailBottomBar = bottomBar;

        if (bottomBar != null)
        {
            bottomDrawable = bottomBar.getBackground();
        }

        detailBackdropLayout.bottomBarBackground = bottomDrawable;

        if (bottomBar != null)
        {
            // The layout's bottom bar color is refreshed from the bar through
            // ViewUtils.resolveBackgroundColor, with the current color passed in.
            detailBackdropLayout.setBottomBarColor(ViewUtils.resolveBackgroundColor(bottomBar, detailBackdropLayout.getBottomBarColor()));
        }
    }
}
