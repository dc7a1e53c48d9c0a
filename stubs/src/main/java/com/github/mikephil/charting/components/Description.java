// Stand-in for MPAndroidChart's Description, which is not served.
package com.github.mikephil.charting.components;

/** The chart's description text. */
public class Description extends ComponentBase {
    public String text = "Description Label";
}
