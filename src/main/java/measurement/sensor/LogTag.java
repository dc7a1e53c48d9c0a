/*
 * Holds the tag that MeasurementCollector passes to Log.v.
 */
package measurement.sensor;

public class LogTag {
    public static final String tag;
    static {
        tag = "b";
    }
}
