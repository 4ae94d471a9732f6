package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RecordingCanvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Build;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The blurred copy of another window's root ({@code sourceView}) behind a popup's content
 * ({@code contentView}), drawn into the popup's background drawable (API 31).
 */
public final class BlurBackdrop {
    public final View contentView;
    public final View sourceView;
    private final Function1<BlurBackdrop, Unit> onReleased;
    private final int[] contentLocation = new int[2];
    private final int[] sourceLocation = new int[2];
    private RenderNode node;

    public BlurBackdrop(View contentView, View sourceView, Function1<BlurBackdrop, Unit> onReleased) {
        this.contentView = contentView;
        this.sourceView = sourceView;
        this.onReleased = onReleased;
    }

    /** Draws the blurred source within {@code drawable}'s bounds, under the background it wraps; false when it can't (then the caller draws plainly). */
    public boolean draw(Canvas canvas, Drawable drawable) {
        if (Build.VERSION.SDK_INT < 31 || !canvas.isHardwareAccelerated() || !sourceView.isAttachedToWindow()) {
            return false;
        }
        Rect bounds = drawable.getBounds();
        if (bounds.isEmpty()) return false;
        contentView.getLocationOnScreen(contentLocation);
        sourceView.getLocationOnScreen(sourceLocation);
        if (node == null) node = new RenderNode("BlurBackdrop");
        float radius = 24F * contentView.getResources().getDisplayMetrics().density;
        node.setPosition(bounds);
        node.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP));
        RecordingCanvas recordingCanvas = node.beginRecording();
        try {
            recordingCanvas.translate(sourceLocation[0] - contentLocation[0] - bounds.left,
                    sourceLocation[1] - contentLocation[1] - bounds.top);
            sourceView.draw(recordingCanvas);
        } finally {
            node.endRecording();
        }
        canvas.drawRenderNode(node);
        // The popup's own background goes over the blur, see-through.
        Drawable background = drawable instanceof DrawableWrapper ? ((DrawableWrapper) drawable).getDrawable() : null;
        if (background != null) {
            int alpha = background.getAlpha();
            background.setAlpha(0xCC);
            background.draw(canvas);
            background.setAlpha(alpha);
        }
        return true;
    }

    /** Drops the blur and tells the owner. */
    public void release() {
        if (node != null) node.discardDisplayList();
        node = null;
        onReleased.invoke(this);
    }
}
