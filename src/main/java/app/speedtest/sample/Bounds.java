/*
 * Mutable integer range with public min and max fields set at construction.
 */
package app.speedtest.sample;

@SuppressWarnings("unused")
public class Bounds {

    public int min;
    public int max;

    public Bounds(int min, int max, SampleBase base) {
        this.min = min;
        this.max = max;
    }
}
