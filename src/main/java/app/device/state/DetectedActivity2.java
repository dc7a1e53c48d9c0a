package app.device.state;

import app.device.activity.ActivityType;

public class DetectedActivity2 {

    public final ActivityType activity;
    public final int confidence;
    public DetectedActivity2 (int i, int confidence) {
        switch (i) {
            case 0:
                activity = ActivityType.IN_VEHICLE;
                break;
            case 1:
                activity = ActivityType.ON_BICYCLE;
                break;
            case 2:
                activity = ActivityType.ON_FOOT;
                break;
            case 3:
                activity = ActivityType.STILL;
                break;
            case 5:
                activity = ActivityType.TILTING;
                break;
            case 7:
                activity = ActivityType.WALKING;
                break;
            case 8:
                activity = ActivityType.RUNNING;
                break;
            default:
                activity = ActivityType.UNKNOWN;
                break;
        }
        this.confidence = confidence;
    }

    @Override
    public String toString() {
        return "Activity -> " + activity + " Confidence -> " + confidence;
    }
}
