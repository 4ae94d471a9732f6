/*
 * Popup background that, on API 31 and later with a hardware canvas, draws a blurred backdrop
 * taken from another window behind the popup, and otherwise draws its wrapped background.
 * drawBlurred resolves the content view and asks findSource for the root of a different attached
 * window with the same application window token. It keeps one BlurBackdrop tied to that
 * content/source pair, releasing and recreating it when either changes. onBackdropReleased lets
 * outside code forget the backdrop only if it is still the current one. When inflated from XML, it
 * loads the menu background and turns on outline clipping for its host each time it is shown.
 */
package com.ixtetro.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Build;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ixtetro.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

import unnamed.BlurBackdrop;

/**
 * A popup background drawable that draws a blurred backdrop on API 31 and later when possible.
 */
public final class PopupWindowBackdropDrawable extends DrawableWrapper {
    /**
     * Used for XML inflation; with no content view or anchor, drawBlurred falls back to the
     * callback view and findSource to the Activity's decor view.
     */
    public PopupWindowBackdropDrawable() {
        super(null);
    }

    /**
     * {@code true} if this drawable was inflated as a list popup background; the hosting view is
     * then clipped to its outline when shown.
     */
    private boolean isListPopup;
    /**
     * {@code true} if drawing should be skipped.
     */
    private boolean skipDraw;
    private View contentView;
    private View anchor;

    /**
     * The blurred backdrop currently in use, if any.
     */
    private BlurBackdrop backdrop;

    /**
     * Wraps an existing background for a known content view and anchor; isListPopup stays false on
     * this path, so setVisible never turns on outline clipping.
     */
    public PopupWindowBackdropDrawable(View contentView, View anchor, Drawable orig) {
        super(orig);
        this.contentView = contentView;
        this.anchor = anchor;
    }

    /**
     * Static bridge to clearBackdrop; it always returns the shared Unit instance, whether or
     * not anything was cleared.
     */
    public static Unit onBackdropReleased(PopupWindowBackdropDrawable drawable, BlurBackdrop backdrop) {
        return clearBackdrop(drawable, backdrop);
    }

    @Override
    public boolean canApplyTheme() {
        Drawable drawable = this.getDrawable();
        return (drawable != null && drawable.canApplyTheme()) ||
                super.canApplyTheme();
    }

    @Override
    public void draw(Canvas canvas) {
        // With skipDraw set nothing is drawn, not even the fallback; otherwise the wrapped
        // background is drawn below API 31 or when drawBlurred returns false.
        if (!this.skipDraw
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                !this.drawBlurred(canvas)))
            super.draw(canvas);
    }

    /**
     * Finds the root view of another window with the same application window token, to be used as
     * the blur source.
     */
    private final View findSource(View contentView) {
        // The popup's own window is identified by its root's WindowManager.LayoutParams; without
        // them, or without a token, there is nothing to compare a source against.
        View rootView = contentView.getRootView();
        Object object2 = rootView.getLayoutParams();
        WindowManager.LayoutParams layoutParams = ((object2 instanceof WindowManager.LayoutParams) ? (WindowManager.LayoutParams) object2 : null);
        if (layoutParams == null)
            return null;

        android.os.IBinder token = layoutParams.token;
        if (token == null)
            return null;


        View anchor = this.anchor;
        View rootView2 = anchor != null ? anchor.getRootView() : null;

        // Without an anchor, the source falls back to the decor view of the Activity found from
        // the content view's context; peekDecorView does not create one, so an Activity with no
        // decor yet gives null.
        if (rootView2 == null) {
            Context context = contentView.getContext();
            Activity activity = (Activity) SequencesKt.firstOrNull(
                    SequencesKt.filter(SequencesKt.generateSequence(
                            context,
                            it -> it instanceof ContextWrapper ? ((ContextWrapper) it).getBaseContext() : null
                    ), it -> it instanceof Activity));
            Window window = activity != null ? activity.getWindow() : null;
            rootView2 = window != null ? window.peekDecorView() : null;
            if (rootView2 == null) return null;
        }

        // Rejects the popup's own root, a detached root, or one whose application window token
        // differs from the popup's token, so the blur source is always another attached window in
        // the same window group.
        if (rootView2 == rootView || !rootView2.isAttachedToWindow() || !Intrinsics.areEqual(rootView2.getApplicationWindowToken(), token)) {
            return null;
        }
        return rootView2;
    }

    public final View getAnchor() {
        return this.anchor;
    }

    public final boolean getSkipDraw() {
        return this.skipDraw;
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        super.inflate(r, parser, attrs, theme);
        this.setDrawable(r.getDrawable(R.drawable.popup_menu_background, theme));
        this.isListPopup = true;
    }

    public final void setAnchor(View view) {
        this.anchor = view;
    }

    public final void setSkipDraw(boolean skipDraw) {
        this.skipDraw = skipDraw;
    }

    @Override
    public boolean setVisible(boolean isVisible, boolean restart) {
        final boolean fg = super.setVisible(isVisible, restart);
        if (isVisible && this.isListPopup) {
            Object object = this.getCallback();
            // Clipping is turned on at every show, and only when the host callback is a ViewGroup;
            // super's result is returned unchanged.
            object = (ViewGroup) (object instanceof ViewGroup ? object : null);
            if (object != null)
                ((ViewGroup) object).setClipToOutline(true);
        }
        return fg;
    }

    /**
     * Forgets the given backdrop if it is still the current one.
     */
    private static final Unit clearBackdrop(PopupWindowBackdropDrawable this$0, BlurBackdrop it) {
        // Compared by identity, so a late release of an older backdrop cannot clear a newer one
        // that replaced it.
        if (this$0.backdrop == it) {
            this$0.backdrop = null;
        }
        return Unit.INSTANCE;
    }


    /**
     * Draws a blurred backdrop into the provided canvas. Returns {@code false} if no backdrop could
     * be drawn.
     */
    public final boolean drawBlurred(Canvas canvas) {
        // A canvas without hardware acceleration returns false at once, so draw uses the plain
        // background.
        if (!(canvas.isHardwareAccelerated())) {
            return false;

        } else {
            View view = this.contentView;
            // Prefers the constructor's content view, then a View callback; with neither, there is
            // nothing to blur behind.
            if (view == null) {
                Drawable.Callback callback = this.getCallback();
                Object object = callback instanceof View ? callback : null;
                view = object != null ? (View) object : null;
                if (view == null)
                    return false;
            }

            if (!view.isAttachedToWindow()) {
                return false;
            } else {
                View source = this.findSource(view);
                BlurBackdrop backdrop = this.backdrop;
                if (source == null) {
                    // With no valid source, any existing backdrop is released and forgotten, so a
                    // later valid source gets a fresh one.
                    if (backdrop != null)
                        backdrop.release();

                    this.backdrop = null;
                    return false;
                }

                // Reuse the current backdrop only if it was created for the same views.
                if (backdrop != null && backdrop.contentView == view && backdrop.sourceView == source)
                    return backdrop.draw(canvas, this);

                // Reaching here means the content or source view changed, so the old backdrop is
                // released before a new one for the current pair replaces it.
                if (backdrop != null)
                    backdrop.release();

                BlurBackdrop backdrop2 = new BlurBackdrop(view, source, it -> onBackdropReleased(this, it));
                this.backdrop = backdrop2;

                // The backdrop's draw result is returned as is, so false here also makes draw fall
                // back to the plain background.
                return backdrop2.draw(canvas, this);
            }
        }
    }


}
