/*
 * Empty class with no members, taken as an extra parameter by ActionRecord's constructor.
 */
package telemetry.records;

public class AccessPointMarker {
}
