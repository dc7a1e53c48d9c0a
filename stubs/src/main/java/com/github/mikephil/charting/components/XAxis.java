// Stand-in for MPAndroidChart's XAxis, which is not served.
package com.github.mikephil.charting.components;

/** The x axis. */
public class XAxis extends AxisBase {
}
