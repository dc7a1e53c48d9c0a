package app.measurement.db;

import app.sqm2.ClientUtil;

import c.t.b_2;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.List;

/**
 * A {@link MeasurementSource} which loads measurement entries from the database.
 */
public class MeasurementRepository implements MeasurementSource {

    public final r database;
    public final c_2 insertAdapter;
    public final b_2 deleteAdapter;

    public MeasurementRepository(r db) {
        database = db;
        insertAdapter = new MeasurementInsertAdapter(this, database);
        deleteAdapter = new MeasurementDeleteAdapter(this, database);
    }

    public g.b.e_2<List<MeasurementEntry>> loadMeasurements() {
        // Skips rows holding the text null. It also skips rows whose data is SQL NULL, because the
        // comparison yields NULL for them.
        final String query = "SELECT * from MeasurementEntry where data != 'null'";
        // Zero arguments, because the query has no placeholders.
        final t statement = t.acquire(query, 0);
        MeasurementQuery callable = new MeasurementQuery(this, statement);
        g.b.d.b.b_2.requireNonNull(callable, "callable is null");
        return ClientUtil.onAssembleObservable((g.b.e_2) new g.b.d.e.b.b_2(callable));
    }

}
