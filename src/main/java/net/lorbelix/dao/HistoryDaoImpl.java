package net.lorbelix.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import net.lorbelix.model.LoginHistory;

/**
 * Builds the insert adapter and the shared delete statements once per database, in the
 * constructor.
 */
public class HistoryDaoImpl implements HistoryDao {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<LoginHistory> insertAdapter;
    public final SharedSQLiteStatement deleteByErrorCodeAdapter;
    public final SharedSQLiteStatement deleteOldHistoryStatement;

    public HistoryDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new HistoryInsertAdapter(this, database);
        this.deleteOldHistoryStatement = new DeleteOldHistoryStatement(this, database);
        this.deleteByErrorCodeAdapter = new DeleteByErrorCodeStatement(this, database);
        // created but not kept
        new DeleteAllHistoryStatement(this, database);
    }

    public int getAllCount() {
        // The count query has no placeholders, hence zero arguments.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select COUNT(*) from amionHistory", 0);
        Cursor _cursor = this.database.query(_statement);

        try {
            int _result;
            // An empty cursor gives 0 instead of an error.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }

            int count = _result;
            return count;
        } finally {
            _cursor.close();
            _statement.release();
        }

    }
}
