// Stand-in for MPAndroidChart's LineData, which is not served.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** The line series of a line chart. */
public class LineData extends ChartData<ILineDataSet> {
}
