/*
 * Draws SparklineView's line as two paths set from outside, using the parent's paints: the fill
 * first, so the line is painted over it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.View;

import com.ixtetro.ui.widget.SparklineView;

/** SparklineView's line: the fill under the path, then the path. */
public final class SparklinePathView extends View {
    private final SparklineView parent;
    /**
     * Each path is skipped in onDraw while null, so nothing is drawn before the paths are
     * assigned.
     */
    public Path linePath;
    public Path fillPath;

    public SparklinePathView(SparklineView parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fillPath != null) canvas.drawPath(fillPath, parent.fillPaint);
        if (linePath != null) canvas.drawPath(linePath, parent.linePaint);
    }
}
