/*
 * Inserts OfflineLocation objects into LSOfflineLocation for OfflineLocationDao2, replacing any
 * row that conflicts on a unique or primary key.
 */
package app.hotspot.db;

import app.model.OfflineLocation;

import androidx.room.RoomDatabase;

public class OfflineLocationInsertAdapter extends androidx.room.EntityInsertionAdapter {
    /**
     * Constructor to pass the database to {@link androidx.room.EntityInsertionAdapter}.
     *
     * @param database The database to insert into.
     */
    public OfflineLocationInsertAdapter(OfflineLocationDao2 offlineLocationDao2, RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        // The eight columns map to placeholders 1–8 in this order, which bind must follow.
        return "INSERT OR REPLACE INTO `LSOfflineLocation`(`key`,`name`,`centerLat`,`centerLong`,`radius`,`size`,`spanLat`,`spanLong`) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object value) {
        // A value that is not an OfflineLocation makes this cast throw ClassCastException.
        OfflineLocation offlineLocation = (OfflineLocation) value;
        // key and name bind NULL when they are null, because bindString rejects null; the six
        // numbers are always bound, size through getSize and the rest from public fields.
        if (offlineLocation.key == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, offlineLocation.key);
        }
        if (offlineLocation.name == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, offlineLocation.name);
        }
        statement.bindDouble(3, offlineLocation.centerLat);
        statement.bindDouble(4, offlineLocation.centerLong);
        statement.bindDouble(5, offlineLocation.radius);
        statement.bindDouble(6, offlineLocation.getSize());
        statement.bindDouble(7, offlineLocation.spanLat);
        statement.bindDouble(8, offlineLocation.spanLong);
    }
}
