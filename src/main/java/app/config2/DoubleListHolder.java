/*
 * Wraps a list of doubles; the constructor ignores its argument and keeps nothing.
 */
package app.config2;

import java.util.List;

public class DoubleListHolder {
    public DoubleListHolder(List<Double> steps) { }
}
