/*
 * Deletes MeasurementEntry rows by primary key through Room's EntityDeletionOrUpdateAdapter, which
 * prepares createQuery's statement and calls bind for each entity.
 */
package app.measurement.db;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RoomDatabase;

public class MeasurementDeleteAdapter extends EntityDeletionOrUpdateAdapter<MeasurementEntry> {
    public MeasurementDeleteAdapter(MeasurementRepository repository, RoomDatabase db) {
        super(db);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM `MeasurementEntry` WHERE `id` = ?";
    }

    @Override
    public void bind(SupportSQLiteStatement stmt, MeasurementEntry value) {
        // The id fills placeholder 1; an id with no matching row deletes nothing.
        stmt.bindLong(1, value.getId());
    }
}
