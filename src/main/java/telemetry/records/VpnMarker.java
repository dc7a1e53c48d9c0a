/*
 * Empty class with no members, taken as an extra parameter by VpnRecord's constructor.
 */
package telemetry.records;

public class VpnMarker {
}
