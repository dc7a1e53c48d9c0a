/*
 * Stores speed-test results in a Room database as JSON rows and loads or deletes them again. All
 * instances share one static database object, created by the first constructor call. Inserts and
 * deletes run in transactions on the io scheduler and are started without waiting for them to
 * finish. Loading returns the DAO's observable, so the caller's subscription decides when it runs.
 */
package sdk.measurement;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.Room;

import com.google.gson.Gson;

import de.meldalio.android.thc.storage.repository.SdkDatabase;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import app.speedtest.model.SpeedTestResult;

import app.measurement.db.MeasurementEntry;

import java.util.List;

/**
 * Persistence of measurement results.
 */
public class MeasurementRepository {

	public SdkDatabase database;

	public Gson gson = new Gson();

	public MeasurementRepository(Context context) {
		// The application context is used so the shared database does not hold on to a
		// shorter-lived context passed in.
		Context applicationContext = context.getApplicationContext();
		// The check is not synchronized, so the database file is opened once only when the first
		// construction finishes before any other starts.
		if (SdkDatabase.instance == null) {
			SdkDatabase.instance = Room.databaseBuilder(applicationContext, SdkDatabase.class, "sdk_data.db").build();
		}
		database = SdkDatabase.instance;
	}

	/**
	 * Find all measurement results.
	 * @return the observable
	 */
	public Observable<List<MeasurementEntry>> findMeasurements() {
		// Only the subscription is moved onto the io scheduler; results still arrive on whatever
		// thread the subscriber observes on.
		return database.getDao().loadMeasurements().subscribeOn(Schedulers.io());
	}

	/**
	 * Insert measurement result into database.
	 * @param item the result which should be inserted
	 */
	public void insertMeasurement(final SpeedTestResult item) {
		Observable.fromCallable(() -> {
			MeasurementEntry entryItem = new MeasurementEntry();
			// Gson serializes the whole result, so the row keeps one JSON string rather than
			// separate columns.
			entryItem.data = gson.toJson(item);

			// The DAO must be this concrete class, because its database and insert adapter are
			// used directly.
			app.measurement.db.MeasurementRepository dao = (app.measurement.db.MeasurementRepository) database.getDao();
			dao.database.beginTransaction();
			try {
				dao.insertAdapter.insert(entryItem);
				dao.database.setTransactionSuccessful();
			} finally {
				// When the insert throws, endTransaction runs without setTransactionSuccessful, so
				// the transaction is rolled back.
				dao.database.endTransaction();
			}

			// Nothing observes this value; subscribe() is called without handlers, so the caller
			// gets neither completion nor failure.
			return entryItem;
		}).subscribeOn(Schedulers.io()).subscribe();
	}

	/**
	 * Delete given list of measurement results from database.
	 * @param list the items to delete
	 */
	public void deleteMeasurementEntries(final List<MeasurementEntry> list) {
		Observable.fromCallable(() -> {
			app.measurement.db.MeasurementRepository dao = (app.measurement.db.MeasurementRepository) database.getDao();
			dao.database.beginTransaction();
			try {
				// One compiled statement is reused for every entry, with only the id rebound each
				// time.
				SupportSQLiteStatement statement = dao.deleteAdapter.acquire();
				try {
					// All entries are deleted in one transaction, so a failure midway deletes none
					// of them. An empty list commits a transaction that deletes nothing.
					for (MeasurementEntry entry : list) {
						statement.bindLong(1, entry.getId());
						statement.executeUpdateDelete();
					}
				} finally {
					dao.deleteAdapter.release(statement);
				}
				dao.database.setTransactionSuccessful();
			} finally {
				dao.database.endTransaction();
			}

			return list;
		}).subscribeOn(Schedulers.io()).subscribe();
	}
}
