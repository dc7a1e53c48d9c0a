// Stand-in for MPAndroidChart's DataSet, which is not served.
package com.github.mikephil.charting.data;

import java.util.List;

/** A data set holding its entries and their y range. */
public abstract class DataSet<T extends Entry> extends BaseDataSet {
    protected final List<T> mValues;
    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;

    public DataSet(List<T> values, String label) {
        super(label);
        mValues = values;
        calcMinMax();
    }

    public void calcMinMax() {
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        for (T e : mValues) {
            mYMax = Math.max(mYMax, e.getY());
            mYMin = Math.min(mYMin, e.getY());
        }
    }

    public boolean addEntry(T e) {
        mValues.add(e);
        mYMax = Math.max(mYMax, e.getY());
        mYMin = Math.min(mYMin, e.getY());
        return true;
    }

    public int getEntryCount() {
        return mValues.size();
    }

    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }
}
