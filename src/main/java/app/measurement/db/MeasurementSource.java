/*
 * Contract for any source that supplies stored measurement entries as an Observable list.
 */
package app.measurement.db;

public interface MeasurementSource {

    io.reactivex.Observable<java.util.List<MeasurementEntry>> loadMeasurements();
}
