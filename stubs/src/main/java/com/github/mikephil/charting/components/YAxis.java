// Stand-in for MPAndroidChart's YAxis, which is not served.
package com.github.mikephil.charting.components;

/** A y axis, on the left or the right. */
public class YAxis extends AxisBase {
    public enum AxisDependency {LEFT, RIGHT}

    public final AxisDependency side;

    public YAxis(AxisDependency side) {
        this.side = side;
    }
}
