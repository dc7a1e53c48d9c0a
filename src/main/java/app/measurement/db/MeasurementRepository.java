/*
 * Holds the Room access objects for the MeasurementEntry table. The constructor builds insert and
 * delete adapters bound to the given RoomDatabase, and loadMeasurements wraps a MeasurementQuery
 * in an Observable that reads the rows.
 */
package app.measurement.db;

import app.sqm2.ClientUtil;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import io.reactivex.Observable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.observable.ObservableFromCallable;

import java.util.List;

/**
 * A {@link MeasurementSource} which loads measurement entries from the database.
 */
public class MeasurementRepository implements MeasurementSource {

    public final RoomDatabase database;
    public final EntityInsertionAdapter insertAdapter;
    public final EntityDeletionOrUpdateAdapter deleteAdapter;

    public MeasurementRepository(RoomDatabase db) {
        database = db;
        insertAdapter = new MeasurementInsertAdapter(this, database);
        deleteAdapter = new MeasurementDeleteAdapter(this, database);
    }

    public Observable<List<MeasurementEntry>> loadMeasurements() {
        // Rows whose data is the text 'null' are excluded. Rows with SQL NULL data are dropped
        // too, because != against NULL yields NULL rather than true.
        final String query = "SELECT * from MeasurementEntry where data != 'null'";
        // The query has no placeholders, so zero arguments are bound.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query, 0);
        MeasurementQuery callable = new MeasurementQuery(this, statement);
        ObjectHelper.requireNonNull(callable, "callable is null");
        // ObservableFromCallable defers the call, so the query runs only when the Observable is
        // subscribed.
        return ClientUtil.onAssembleObservable((Observable<List<MeasurementEntry>>) new ObservableFromCallable(callable));
    }

}
