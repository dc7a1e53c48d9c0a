/*
 * Reusable statement that deletes the LSOfflineLocation row whose key equals the single bound
 * argument; SQLite matches the column name Key regardless of case.
 */
package app.hotspot.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public class OfflineLocationDeleteQuery extends SharedSQLiteStatement {
    public OfflineLocationDeleteQuery(OfflineLocationDao2 offlineLocationDao2, RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM LSOfflineLocation WHERE Key= ?";
    }
}
