/*
 * Binds a LoginHistory to Room's INSERT OR REPLACE statement for amionHistory, with one positional
 * parameter per field. The parameter numbers in bind must match the column list in createQuery
 * position by position, or values land in the wrong columns.
 */
package net.lorbelix.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import net.lorbelix.model.LoginHistory;

public class HistoryInsertAdapter extends EntityInsertionAdapter<LoginHistory> {

    @Override
    public void bind(SupportSQLiteStatement statement, LoginHistory value) {
        // Positions 1 to 7 follow the column list: timestamp, clocHash, klocHash, authMethod,
        // ssid, errorCode, ttl.
        statement.bindLong(1, value.timestamp);
        // Null strings get an explicit SQL NULL instead of being passed to bindString.
        if (value.clocHash == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, value.clocHash);
        }
        if (value.klocHash == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, value.klocHash);
        }
        if (value.getAuthMethod() == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, value.getAuthMethod());
        }
        if (value.getSsid() == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, value.getSsid());
        }
        // The int error code is widened to long because SQLite integers are bound through
        // bindLong.
        statement.bindLong(6, (long) value.errorCode);
        statement.bindLong(7, value.ttl);
    }


    @Override
    public String createQuery() {
        return "INSERT OR REPLACE INTO `amionHistory`(`timestamp`,`clocHash`,`klocHash`,`authMethod`,`ssid`,`errorCode`,`ttl`) VALUES (?,?,?,?,?,?,?)";
    }

    public HistoryInsertAdapter(HistoryDaoImpl hDao, RoomDatabase database) {
        super(database);
    }
}
