package sdk.measurement;

import io.reactivex.Observable;
import io.reactivex.Observer;

import app.measurement.db.MeasurementEntry;

import java.util.List;

/**
 * A source that never signals anything to its observers.
 */
public class MeasurementsObservable extends Observable<List<MeasurementEntry>> {
	public MeasurementsObservable(NoOpMeasurementRepository repository) {}

	/**
	 * The observer is never called, not even onSubscribe, so subscribers wait forever.
	 */
	@Override
	public void subscribeActual(Observer<? super List<MeasurementEntry>> observer) {
		/* nothing to do here */
	}
}
