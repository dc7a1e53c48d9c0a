/*
 * Marker interface with no methods; MeasurementCollector casts it to TestResultCallback.
 */
package measurement.collect;

public interface CollectionCallback {
}
