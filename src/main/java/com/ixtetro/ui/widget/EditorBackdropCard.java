/*
 * Material card that, after its normal drawing, paints a BackdropSourceLayout's recorded content
 * through a BackdropRenderer when on API 31+ with a hardware canvas. The renderer is built lazily
 * from the card's shape and the theme surface color and dropped whenever the source changes or the
 * card detaches. Each draw passes the source's window offset from the card, so the recording lines
 * up with where the source sits on screen.
 */
package com.ixtetro.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RenderNode;
import android.os.Build;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;

import com.ixtetro.R;
import com.ixtetro.base.ContextUtilsKt;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.shape.ShapeAppearanceModel;

import unnamed.BackdropRenderer;

public final class EditorBackdropCard extends MaterialCardView
{
    public BackdropSourceLayout backdropSource;
    public BackdropRenderer backdropRenderer;
    public final Rect cachedBounds = new Rect();
    public final int[] ownLocation = new int[2];
    public final int[] sourceLocation = new int[2];
    public final Point offsetPoint = new Point();

    public EditorBackdropCard(Context context)
    {
        this(context, null);
    }

    public EditorBackdropCard(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        // Cards extend a ViewGroup, which skips onDraw by default; without this the backdrop would
        // never be drawn.
        setWillNotDraw(false);
    }

    public final BackdropSourceLayout getBackdropSource$mobile()
    {
        return this.backdropSource;
    }

    public final void setBackdropSource$mobile(BackdropSourceLayout backdropSource)
    {
        if (this.backdropSource == backdropSource)
        {
            return;
        }

        this.backdropSource = backdropSource;
        this.backdropRenderer = null;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        canvas.getClass();
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT < 31 || !canvas.isHardwareAccelerated())
        {
            return;
        }

        BackdropSourceLayout backdropSource = this.backdropSource;
        if (backdropSource == null)
        {
            return;
        }

        RenderNode recordingNode = backdropSource.getRecordingNode();
        if (recordingNode == null)
        {
            // No recording, a hidden source or a size mismatch leaves only the card's normal
            // drawing.
            return;
        }

        BackdropRenderer backdropRenderer = this.backdropRenderer;
        if (backdropRenderer == null)
        {
            // Night mode is read only when the renderer is built, so a mode or theme change takes
            // effect after the next source change or detach.
            boolean dark = getResources().getConfiguration().isNightModeActive();
            Context context = getContext();
            context.getClass();

            int color = ContextUtilsKt.themeColor(context, R.attr.colorSurface);
            ShapeAppearanceModel shapeAppearanceModel = getShapeAppearanceModel();
            shapeAppearanceModel.getClass();

            backdropRenderer = new BackdropRenderer(shapeAppearanceModel, dark ? ColorUtils.blendARGB(color, -1, 0.15F) : color, 0.32F, dark ? 230 : 153, !dark);
            this.backdropRenderer = backdropRenderer;
        }

        backdropSource.getLocationInWindow(this.sourceLocation);
        getLocationInWindow(this.ownLocation);
        Point point = this.offsetPoint;
        // Offset is source minus card position: source at (0, 200) and card at (32, 900) gives
        // (-32, -700).
        point.set(this.sourceLocation[0] - this.ownLocation[0], this.sourceLocation[1] - this.ownLocation[1]);

        Rect rect = this.cachedBounds;
        // Reused fields avoid allocating on each frame; bounds always start at the card's own
        // origin.
        rect.set(0, 0, getWidth(), getHeight());
        backdropRenderer.setBounds(rect);
        backdropRenderer.draw(canvas, recordingNode, point, getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onDetachedFromWindow()
    {
        this.backdropRenderer = null;
        super.onDetachedFromWindow();
    }
}
