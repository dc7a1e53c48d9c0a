/*
 * Empty class with no members, taken as an extra parameter by UsageRecord's constructor.
 */
package telemetry.records;

public class UsageMarker {
}
