/*
 * Empty class with no members, taken as an extra parameter by FlightRecord's constructor.
 */
package telemetry.records;

public class FlightMarker {
}
