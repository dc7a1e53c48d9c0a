/*
 * Inserts MeasurementEntry rows through Room's EntityInsertionAdapter, binding each entry's id and
 * data into createQuery's statement.
 */
package app.measurement.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public class MeasurementInsertAdapter extends EntityInsertionAdapter {

    @Override
    public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next autoincrement value
        // to a fresh entry. OR ABORT makes an insert with an existing id fail.
        return "INSERT OR ABORT INTO `MeasurementEntry`(`id`,`data`) VALUES (nullif(?, 0),?)";
    }

    @Override
    public void bind(SupportSQLiteStatement stmt, Object value) {
        MeasurementEntry entry = (MeasurementEntry) value;
        stmt.bindLong(1, entry.getId());
        // A null data field is stored as SQL NULL in the nullable column.
        if(entry.data == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, entry.data);
        }
    }
    
    public MeasurementInsertAdapter(MeasurementRepository repository, RoomDatabase database) {
        super(database);
    }
}
