package telemetry.records;

/**
 * Marker type passed as an extra argument to the InActiveRecord constructor.
 */
public class ConstructorMarker {}
