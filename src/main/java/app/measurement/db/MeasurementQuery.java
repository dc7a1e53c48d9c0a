/*
 * Runs a prepared RoomSQLiteQuery on the repository's RoomDatabase and maps each cursor row to a
 * MeasurementEntry, returning the list in cursor order. It is the Callable that
 * MeasurementRepository wraps in an Observable.
 */
package app.measurement.db;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MeasurementQuery implements Callable {

    public final RoomSQLiteQuery statement;
    public final MeasurementRepository repository;

    public MeasurementQuery(MeasurementRepository repository, RoomSQLiteQuery acquire) {
        this.repository = repository;
        statement = acquire;
    }

    @Override
    public Object call() {
        final Cursor cursor = this.repository.database.query(statement);
        try {
            // getColumnIndexOrThrow fails with an exception if the result lacks an id or data
            // column.
            final int idIndex = cursor.getColumnIndexOrThrow("id");
            final int dataIndex = cursor.getColumnIndexOrThrow("data");
            // The list is presized to the cursor's row count; an empty result yields an empty
            // list.
            final List<MeasurementEntry> measurements = new ArrayList<MeasurementEntry>(cursor.getCount());
            while (cursor.moveToNext()) {
                final MeasurementEntry item;
                item = new MeasurementEntry();
                item.id = cursor.getInt(idIndex);
                item.data = cursor.getString(dataIndex);
                measurements.add(item);
            }
            return measurements;
        } finally {
            cursor.close();
            statement.release();
        }
    }
}
