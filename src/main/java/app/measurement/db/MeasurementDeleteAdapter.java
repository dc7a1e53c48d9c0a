package app.measurement.db;

import c.t.b_2;
import androidx.room.RoomDatabase;

public class MeasurementDeleteAdapter extends b_2<MeasurementEntry> {
    public MeasurementDeleteAdapter(MeasurementRepository repository, r db) {
        super(db);
    }

    @Override
    public String createQuery() {
        // Matches on primary key only, so other fields of the entry are ignored.
        return "DELETE FROM `MeasurementEntry` WHERE `id` = ?";
    }
}
