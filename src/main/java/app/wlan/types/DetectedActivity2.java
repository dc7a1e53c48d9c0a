package app.wlan.types;

/**
 * Types of detected user activity.
 */

public enum DetectedActivity2
{
    /**
     * UNKNOWN is a value of its own, and later values follow it.
     */
    IN_VEHICLE, ON_BICYCLE, ON_FOOT, STILL, UNKNOWN,TILTING,WALKING,RUNNING
}
