package app.measurement.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import c.u.a.f_2;

public class MeasurementInsertAdapter extends c_2 {

    @Override
    public String createQuery() {
        // nullif turns id 0 into NULL, so AUTOINCREMENT assigns a fresh id to new entries.
        return "INSERT OR ABORT INTO `MeasurementEntry`(`id`,`data`) VALUES (nullif(?, 0),?)";
    }

    @Override
    public void bind(f_2 stmt, Object value) {
        MeasurementEntry entry = (MeasurementEntry) value;
        stmt.bindLong(1, entry.getId());
        // Null data is bound as SQL NULL.
        if(entry.data == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, entry.data);
        }
    }
    
    public MeasurementInsertAdapter(MeasurementRepository repository, r database) {
        super(database);
    }
}
