/*
 * Paints a blurred snapshot of one view behind another view's drawable, lined up by their
 * on-screen positions. The constructor registers the object as an attach-state listener on both
 * views. Each draw re-records the source into a cached RenderNode. Release unregisters both
 * listeners, frees the display list and calls onReleased at most once.
 */
package unnamed;

import android.graphics.Canvas;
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
 * A blurred copy of another window's root view (sourceView) drawn behind a popup (contentView), at
 * the place it has on screen, with the popup's own background over it (API 31+, hardware canvas).
 * It releases itself when either view leaves its window and then tells its owner.
 */
public final class BlurBackdrop implements View.OnAttachStateChangeListener {
    /**
     * RenderEffect blur radii are in pixels, so this blur does not scale with screen density.
     */
    private static final float BLUR_RADIUS = 24f;
    public final View contentView;
    public final View sourceView;
    private final Function1<BlurBackdrop, Unit> onReleased;
    private RenderNode node;
    private boolean released;

    public BlurBackdrop(View contentView, View sourceView, Function1<BlurBackdrop, Unit> onReleased) {
        this.contentView = contentView;
        this.sourceView = sourceView;
        this.onReleased = onReleased;
        contentView.addOnAttachStateChangeListener(this);
        sourceView.addOnAttachStateChangeListener(this);
    }

    /** Draws the blur and the background within the drawable's bounds; false when it can't. */
    public boolean draw(Canvas canvas, Drawable drawable) {
        // A false return tells the caller to draw its normal background instead.
        if (released || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !canvas.isHardwareAccelerated()) {
            return false;
        }
        // Created once per backdrop, because the blur radius never changes.
        if (node == null) {
            node = new RenderNode("popupBackdrop");
            node.setRenderEffect(RenderEffect.createBlurEffect(BLUR_RADIUS, BLUR_RADIUS, Shader.TileMode.CLAMP));
        }
        // Re-recorded on every draw so the blur follows the source's current content and size.
        node.setPosition(0, 0, sourceView.getWidth(), sourceView.getHeight());
        RecordingCanvas recording = node.beginRecording();
        try {
            sourceView.draw(recording);
        } finally {
            node.endRecording();
        }
        int[] source = new int[2];
        int[] content = new int[2];
        sourceView.getLocationOnScreen(source);
        contentView.getLocationOnScreen(content);
        int save = canvas.save();
        canvas.clipRect(drawable.getBounds());
        // For example, a source at screen (0,0) and a content view at (100,300) translate by
        // (-100,-300), so the part of the source under the content lands at the content's origin.
        canvas.translate(source[0] - content[0], source[1] - content[1]);
        canvas.drawRenderNode(node);
        canvas.restoreToCount(save);
        // Only a DrawableWrapper's inner drawable is painted over the blur; any other drawable
        // adds nothing on top.
        Drawable background = drawable instanceof DrawableWrapper ? ((DrawableWrapper) drawable).getDrawable() : null;
        if (background != null) {
            background.setBounds(drawable.getBounds());
            background.draw(canvas);
        }
        return true;
    }

    public void release() {
        // The flag makes repeated calls, such as both views detaching, do their work only once.
        if (released) return;
        released = true;
        contentView.removeOnAttachStateChangeListener(this);
        sourceView.removeOnAttachStateChangeListener(this);
        // discardDisplayList exists only from API 29 (Q).
        if (node != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) node.discardDisplayList();
        onReleased.invoke(this);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    /**
     * Attaching does nothing, so a released backdrop stays released even if its view is attached
     * again.
     */
    @Override
    public void onViewDetachedFromWindow(View view) {
        // Detaching either view ends the backdrop for good.
        release();
    }
}
