/*
 * RecyclerView that, whenever it is measured with an exact width, first passes that width in
 * pixels to an optional listener and then measures as usual, so the caller can react to the final
 * width before the children are measured.
 */
package com.ixtetro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import unnamed.WidthMeasurementListener;

/**
 * RecyclerView that reports its exact width to a listener before measuring.
 */
public final class ProxyGridRecyclerView extends RecyclerView {
    public ProxyGridRecyclerView(Context context) {
        this(context, null);
    }

    public ProxyGridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Listener notified with the exact width before each measurement.
     */

    public WidthMeasurementListener beforeWidthMeasurement;

    public final WidthMeasurementListener getBeforeWidthMeasurement$mobile() {
        return this.beforeWidthMeasurement;
    }

    /**
     * Set or clear the measurement listener.
     */
    public final void setBeforeWidthMeasurement$mobile(WidthMeasurementListener it) {
        this.beforeWidthMeasurement = it;
    }


    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST and UNSPECIFIED widths are skipped because their size is only a bound or has no
        // meaning; the listener runs before super.onMeasure, so anything it changes is already in
        // place when super measures.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY) {
            WidthMeasurementListener widthMeasurementListener = this.beforeWidthMeasurement;
            // With no listener set, measuring goes straight to super.
            if (widthMeasurementListener != null) {
                widthMeasurementListener.onMeasured(View.MeasureSpec.getSize(widthMeasureSpec));
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
