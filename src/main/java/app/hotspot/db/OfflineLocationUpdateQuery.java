/*
 * Reusable statement that renames LSOfflineLocation rows: argument 1 is the new name, and argument
 * 2 is the key to match.
 */
package app.hotspot.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public class OfflineLocationUpdateQuery extends SharedSQLiteStatement {
    public OfflineLocationUpdateQuery(OfflineLocationDao2 offlineLocationDao2, RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "UPDATE LSOfflineLocation SET name = ? WHERE Key = ?";
    }
}
