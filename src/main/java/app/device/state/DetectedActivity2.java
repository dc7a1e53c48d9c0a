/*
 * Turns a numeric activity code and a confidence value into an immutable pair that holds the
 * matching app.wlan.types.DetectedActivity2 constant, with toString giving a short form for log
 * lines.
 */
package app.device.state;


public class DetectedActivity2 {

    public final app.wlan.types.DetectedActivity2 activity;
    public final int confidence;
    public DetectedActivity2 (int i, int confidence) {
        // Only codes 0, 1, 2, 3, 5, 7 and 8 get named constants, and every other value falls to
        // UNKNOWN, so new DetectedActivity2(6, 80) holds UNKNOWN with confidence 80; confidence is
        // stored without a range check.
        switch (i) {
            case 0:
                activity = app.wlan.types.DetectedActivity2.IN_VEHICLE;
                break;
            case 1:
                activity = app.wlan.types.DetectedActivity2.ON_BICYCLE;
                break;
            case 2:
                activity = app.wlan.types.DetectedActivity2.ON_FOOT;
                break;
            case 3:
                activity = app.wlan.types.DetectedActivity2.STILL;
                break;
            case 5:
                activity = app.wlan.types.DetectedActivity2.TILTING;
                break;
            case 7:
                activity = app.wlan.types.DetectedActivity2.WALKING;
                break;
            case 8:
                activity = app.wlan.types.DetectedActivity2.RUNNING;
                break;
            default:
                activity = app.wlan.types.DetectedActivity2.UNKNOWN;
                break;
        }
        this.confidence = confidence;
    }

    @Override
    public String toString() {
        return "Activity -> " + activity + " Confidence -> " + confidence;
    }
}
