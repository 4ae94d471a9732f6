/*
 * Draws the adapter's points as one stroked path spread evenly across the padded width, with the
 * lowest y at the bottom and the highest at the top. Fewer than two points draw nothing, and a
 * flat series gets a range of 1, which puts it at the bottom.
 */
package com.robinhood.spark;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Stand-in for robinhood's SparkView (no registry serves it): a sparkline that draws its
 * adapter's points left to right, scaled between their lowest and highest y, redrawn when the
 * adapter changes.
 */
public class SparkView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private SparkAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidate();
        }
    };

    public SparkView(Context context) {
        this(context, null);
    }

    public SparkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        linePaint.setColor(found && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT ? accent.data : Color.BLUE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public SparkAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(SparkAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = adapter == null ? 0 : adapter.getCount();
        if (count < 2) {
            return;
        }
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            min = Math.min(min, adapter.getY(i));
            max = Math.max(max, adapter.getY(i));
        }
        float inset = linePaint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * inset;
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * inset;
        float range = max > min ? max - min : 1f;
        path.reset();
        for (int i = 0; i < count; i++) {
            float x = getPaddingLeft() + inset + width * i / (count - 1);
            float y = getPaddingTop() + inset + height * (1 - (adapter.getY(i) - min) / range);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, linePaint);
    }
}
