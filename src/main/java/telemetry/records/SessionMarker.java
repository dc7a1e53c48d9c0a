/*
 * Empty class with no members, taken as an extra parameter by SpeedRecord's constructor.
 */
package telemetry.records;

public class SessionMarker {
}
