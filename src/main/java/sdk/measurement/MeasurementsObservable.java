package sdk.measurement;

import g.b.e_2;
import g.b.f_2;

import app.measurement.db.MeasurementEntry;

import java.util.List;

/**
 * A source that never signals anything to its observers.
 */
public class MeasurementsObservable extends e_2<List<MeasurementEntry>> {
	public MeasurementsObservable(NoOpMeasurementRepository repository) {}

	/**
	 * The observer is never called, not even onSubscribe, so subscribers wait forever.
	 */
	@Override
	public void subscribeActual(f_2<? super List<MeasurementEntry>> observer) {
		/* nothing to do here */
	}
}
