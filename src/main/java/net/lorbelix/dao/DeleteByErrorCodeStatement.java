/*
 * Room shared statement that deletes the amionHistory rows whose errorCode equals its single
 * parameter, which callers bind at index 1 before executing.
 */
package net.lorbelix.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public class DeleteByErrorCodeStatement extends SharedSQLiteStatement {
    public DeleteByErrorCodeStatement(HistoryDaoImpl hDao, RoomDatabase database) {
        super(database);
    }


    @Override
    public String createQuery() {
        return "delete from amionHistory where errorCode = ?";
    }
}
