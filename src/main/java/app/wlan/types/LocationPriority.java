/*
 * Plain enum of three location priority values, with no fields or methods.
 */
package app.wlan.types;

public enum LocationPriority
{
    PRIORITY_HIGH_ACCURACY,
    PRIORITY_BALANCED_POWER_ACCURACY,
    PRORITY_NO_POWER

}
