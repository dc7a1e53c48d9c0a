// Stand-in for MPAndroidChart's ILineDataSet, which is not served.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** A line series: points, colour and how it is drawn. */
public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    String getLabel();

    boolean isDrawFilledEnabled();

    int getFillColor();

    float getYMin();

    float getYMax();
}
