package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.ixtetro.ui.widget.SparklineView;

/** SparklineView's dot on the newest value: a faint halo of dotRadius round a solid dot of glowRadius. */
public final class SparklineDotView extends View {
    private final SparklineView parent;

    public SparklineDotView(SparklineView parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, parent.dotRadius, parent.guidePaint);
        canvas.drawCircle(cx, cy, parent.glowRadius, parent.dotPaint);
    }
}
