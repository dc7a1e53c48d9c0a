package sdk.measurement;

import android.content.Context;

import app.speedtest.model.SpeedTestResult;
import app.measurement.db.MeasurementEntry;

import io.reactivex.Observable;

import java.util.List;

/**
 * A {@link MeasurementRepository} that stores nothing, used when no
 * connection to the backend is possible.
 */
public class NoOpMeasurementRepository extends MeasurementRepository {
	public NoOpMeasurementRepository(Context context) {
		// Still opens the shared database through the parent constructor.
		super(context);
	}

	@Override
	public Observable<List<MeasurementEntry>> findMeasurements() {
		// Emits nothing and never completes, so no stored entry is found or sent.
		return new MeasurementsObservable(this);
	}

	@Override
	public void insertMeasurement(SpeedTestResult item) {
		/* nothing to do here */
	}

	@Override
	public void deleteMeasurementEntries(List<MeasurementEntry> list) {
		/* nothing to do here */
	}
}
