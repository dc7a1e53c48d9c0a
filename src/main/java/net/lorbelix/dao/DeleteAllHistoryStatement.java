/*
 * Room shared statement that clears every row of the amionHistory table, reusing one compiled
 * statement for the database it is given.
 */
package net.lorbelix.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public class DeleteAllHistoryStatement extends SharedSQLiteStatement {

    @Override
    public String createQuery() {
        return "delete from amionHistory";
    }

    public DeleteAllHistoryStatement(HistoryDaoImpl hDao, RoomDatabase database) {
        super(database);
    }
}
