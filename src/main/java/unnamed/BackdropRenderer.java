package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RecordingCanvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.ShapeAppearancePathProvider;

/**
 * Draws a card as frosted glass (API 31): the blurred recording of what lies behind it, clipped to
 * the card's shape, under a tint of {@code color} at {@code alpha}, with a thin outline (dark on a
 * light theme, light on a dark one). The blur radius is {@code blurScale} × 100 dp.
 */
public final class BackdropRenderer {
    private final ShapeAppearanceModel shape;
    private final int color;
    private final float blurScale;
    private final int alpha;
    private final boolean light;
    private final Path path = new Path();
    private final Rect bounds = new Rect();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RenderNode node;

    public BackdropRenderer(ShapeAppearanceModel shape, int color, float blurScale, int alpha, boolean light) {
        this.shape = shape;
        this.color = color;
        this.blurScale = blurScale;
        this.alpha = alpha;
        this.light = light;
        outline.setStyle(Paint.Style.STROKE);
    }

    public void setBounds(Rect bounds) {
        if (this.bounds.equals(bounds)) return;
        this.bounds.set(bounds);
        path.reset();
        new ShapeAppearancePathProvider().calculatePath(shape, 1F, new RectF(bounds), path);
    }

    /** {@code offset}: where the source's top-left lies from the card's. */
    public void draw(Canvas canvas, RenderNode source, Point offset, float density) {
        if (Build.VERSION.SDK_INT < 31) return;
        if (node == null) node = new RenderNode("EditorBackdrop");
        float radius = blurScale * 100F * density;
        node.setPosition(bounds);
        node.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP));
        RecordingCanvas recordingCanvas = node.beginRecording();
        try {
            recordingCanvas.translate(offset.x, offset.y);
            recordingCanvas.drawRenderNode(source);
        } finally {
            node.endRecording();
        }
        int save = canvas.save();
        canvas.clipPath(path);
        canvas.drawRenderNode(node);
        fill.setColor(ColorUtils.setAlphaComponent(color, alpha));
        canvas.drawPath(path, fill);
        canvas.restoreToCount(save);
        outline.setStrokeWidth(density);
        outline.setColor(light ? 0x1A000000 : 0x1FFFFFFF);
        canvas.drawPath(path, outline);
    }
}
