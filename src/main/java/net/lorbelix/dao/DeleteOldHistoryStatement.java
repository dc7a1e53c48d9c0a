/*
 * Room shared statement that deletes amionHistory rows whose ttl is below its one parameter;
 * HistoryDaoImpl.deleteOld binds the time at index 1.
 */
package net.lorbelix.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public class DeleteOldHistoryStatement extends SharedSQLiteStatement {
    public DeleteOldHistoryStatement(HistoryDaoImpl hDao, RoomDatabase database) {
        super(database);
    }


    @Override
    public String createQuery() {
        return "delete from amionHistory where ttl < ?";
    }
}
