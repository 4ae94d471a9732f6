/*
 * Frame layout whose children, on API 31+ with a hardware canvas, are recorded into a reusable
 * RenderNode that is then drawn, so EditorBackdropCard can draw the same content through
 * getRecordingNode. Recording runs while either recordingEnabled or recordForEditor is set, and
 * the node is discarded only when both are off or on detach. While recordingEnabled is set, layout
 * clips drawing to the band between top and bottom padding, and touch-downs and drops outside that
 * band are refused.
 */
package com.ixtetro.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RenderNode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public final class BackdropSourceLayout extends FrameLayout
{
    public final Rect clipRect = new Rect();
    public boolean recordingEnabled;
    public boolean recordForEditor;
    public RenderNode recordingNode;

    public BackdropSourceLayout(Context context)
    {
        this(context, null);
    }

    public BackdropSourceLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    /**
     * Returns the recorded content only while this view is shown and the recording matches its current size.
     */
    public final RenderNode getRecordingNode()
    {
        RenderNode recordingNode = this.recordingNode;

        // A stale recording is hidden: after a resize from 600 to 700 pixels high the node still
        // reports 600, so null is returned until the next dispatchDraw re-records at the new size.
        return recordingNode != null && isShown() && recordingNode.hasDisplayList() && recordingNode.getWidth() == getWidth() && recordingNode.getHeight() == getHeight() ? recordingNode : null;
    }

    public final void clearRecording()
    {
        // Nodes are only created on API 31+, so only there is there a display list to discard; the
        // reference is cleared on every level.
        if (Build.VERSION.SDK_INT >= 31)
        {
            RenderNode recordingNode = this.recordingNode;
            if (recordingNode != null)
            {
                recordingNode.discardDisplayList();
            }
        }

        this.recordingNode = null;
    }

    public final boolean getRecordForEditor$mobile()
    {
        return this.recordForEditor;
    }

    public final void setRecordForEditor$mobile(boolean recordForEditor)
    {
        if (this.recordForEditor == recordForEditor)
        {
            return;
        }

        this.recordForEditor = recordForEditor;
        if (!recordForEditor && !this.recordingEnabled)
        {
            clearRecording();
        }

        invalidate();
    }

    public final boolean getRecordingEnabled$mobile()
    {
        return this.recordingEnabled;
    }

    public final void setRecordingEnabled$mobile(boolean recordingEnabled)
    {
        if (this.recordingEnabled == recordingEnabled)
        {
            return;
        }

        this.recordingEnabled = recordingEnabled;
        if (!recordingEnabled)
        {
            // Removes the padding clip that onLayout set while recording was on.
            setClipBounds(null);
            if (!this.recordForEditor)
            {
                clearRecording();
            }
        }

        invalidate();
    }

    @Override
    public final void dispatchDraw(Canvas canvas)
    {
        canvas.getClass();

        // Software canvases, such as drawing into a bitmap, always take the plain path below.
        boolean record = (this.recordingEnabled || this.recordForEditor) && canvas.isHardwareAccelerated();
        if (Build.VERSION.SDK_INT < 31 || !record)
        {
            super.dispatchDraw(canvas);

            return;
        }

        // With a zero size nothing is drawn and any existing node is kept as is.
        if (getWidth() <= 0 || getHeight() <= 0)
        {
            return;
        }

        RenderNode recordingNode = this.recordingNode;
        if (recordingNode == null)
        {
            recordingNode = new RenderNode("Backdrop content");
            this.recordingNode = recordingNode;
        }

        // Resizing the node every frame keeps its size equal to the view's, which getRecordingNode
        // requires.
        recordingNode.setPosition(0, 0, getWidth(), getHeight());
        RecordingCanvas recordingCanvas = recordingNode.beginRecording();
        recordingCanvas.getClass();
        try
        {
            super.dispatchDraw(recordingCanvas);
        }
        finally
        {
            // Ending in finally keeps the node from staying in recording state if a child's
            // drawing throws.
            recordingNode.endRecording();
        }

        // The recorded content still has to be drawn here or this view would appear empty.
        canvas.drawRenderNode(recordingNode);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (!this.recordingEnabled)
        {
            return;
        }

        int paddingTop = getPaddingTop();
        int width = getWidth();
        // The clip ends at the bottom padding but never above the top padding, so the rect is
        // never inverted: height 100 with top padding 40 and bottom padding 80 gives bottom 40 and
        // an empty clip.
        int height = getHeight() - getPaddingBottom();
        int paddingTop2 = getPaddingTop();
        if (height < paddingTop2)
        {
            height = paddingTop2;
        }

        Rect clipRect = this.clipRect;
        clipRect.set(0, paddingTop, width, height);
        setClipBounds(clipRect);
    }

    @Override
    public final void onDetachedFromWindow()
    {
        clearRecording();
        super.onDetachedFromWindow();
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent)
    {
        motionEvent.getClass();
        if (this.recordingEnabled && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            float y = motionEvent.getY();
            // The band is half-open, from paddingTop up to but not including height minus
            // paddingBottom; refusing the down means this view gets none of the rest of that
            // gesture.
            if (y < getPaddingTop() || y >= getHeight() - getPaddingBottom())
            {
                return false;
            }
        }

        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public final boolean dispatchDragEvent(DragEvent dragEvent)
    {
        dragEvent.getClass();
        if (this.recordingEnabled && dragEvent.getAction() == DragEvent.ACTION_DROP)
        {
            float y = dragEvent.getY();
            if (y < getPaddingTop() || y >= getHeight() - getPaddingBottom())
            {
                return false;
            }
        }

        return super.dispatchDragEvent(dragEvent);
    }
}
