/*
 * Empty class with no members, taken as an extra parameter by SessionRecord's constructor.
 */
package telemetry.records;

public class ScanMarker {
}
