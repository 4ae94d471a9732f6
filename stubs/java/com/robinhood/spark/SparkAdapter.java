package com.robinhood.spark;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Stand-in for robinhood's spark library (no registry serves it): the points a {@link SparkView}
 * draws, one y value per index. Only the members the app calls.
 */
public abstract class SparkAdapter {
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract Object getItem(int index);

    public abstract float getY(int index);

    /** Redraws every view showing this adapter. */
    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
