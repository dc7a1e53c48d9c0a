// Stand-in for MPAndroidChart's ChartData, which is not served.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/** The data sets of a chart and their common y range. */
public class ChartData<T extends ILineDataSet> {
    protected final List<T> mDataSets = new ArrayList<>();
    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;

    public void calcMinMax() {
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        for (T set : mDataSets)
            calcMinMax(set);
    }

    public void calcMinMax(T set) {
        if (set.getEntryCount() == 0)
            return;
        mYMax = Math.max(mYMax, set.getYMax());
        mYMin = Math.min(mYMin, set.getYMin());
    }

    public void addDataSet(T set) {
        calcMinMax(set);
        mDataSets.add(set);
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }
}
