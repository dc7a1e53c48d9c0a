/*
 * Implements the history DAO directly against a Room database. Inserts go through an insertion
 * adapter, expiry deletes go through a shared prepared statement, and reads use pooled
 * RoomSQLiteQuery objects whose Cursor rows are mapped to LoginHistory. Every write runs in its
 * own transaction, which is marked successful only after the statement finishes, so an exception
 * leaves endTransaction to roll it back. Each acquired query or statement is released in a finally
 * block after the cursor or transaction is closed, so pooled objects return to Room even on
 * failure.
 */
package net.lorbelix.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import net.lorbelix.model.LoginHistory;

import java.util.ArrayList;
import java.util.List;

public class HistoryDaoImpl implements HistoryDao {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<LoginHistory> insertAdapter;
    public final SharedSQLiteStatement deleteByErrorCodeAdapter;
    public final SharedSQLiteStatement deleteOldHistoryStatement;

    /**
     * All statement helpers are built up front on the same database; they compile their SQL when
     * first acquired, not here.
     */
    public HistoryDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new HistoryInsertAdapter(this, database);
        this.deleteOldHistoryStatement = new DeleteOldHistoryStatement(this, database);
        this.deleteByErrorCodeAdapter = new DeleteByErrorCodeStatement(this, database);
        // created but not kept
        new DeleteAllHistoryStatement(this, database);
    }

    public int getAllCount() {
        // A pooled query with zero bound arguments; it must be released after the cursor closes,
        // which the finally block does in that order.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select COUNT(*) from amionHistory", 0);
        Cursor _cursor = this.database.query(_statement);

        try {
            int _result;
            // COUNT(*) yields one row, but if the cursor were empty the method returns 0 instead
            // of reading a missing row.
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

    @Override
    public void insert(LoginHistory loginHistory) {
        // The transaction wraps the adapter call, so if insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls the write back.
        this.database.beginTransaction();
        try {
            // The adapter's SQL is INSERT OR REPLACE, so a row that conflicts with a uniqueness
            // constraint replaces the existing row instead of failing.
            this.insertAdapter.insert(loginHistory);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteOld(long currentTimeMillis) {
        // Acquired before the transaction begins and released last in finally, so the statement
        // returns to the shared pool even if binding or the delete throws.
        SupportSQLiteStatement _stmt = this.deleteOldHistoryStatement.acquire();
        this.database.beginTransaction();
        try {
            // Rows with ttl strictly less than this value are removed; for example, with 1000
            // bound, a row with ttl 999 is deleted and a row with ttl 1000 stays.
            _stmt.bindLong(1, currentTimeMillis);
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteOldHistoryStatement.release(_stmt);
        }
    }

    @Override
    public List<LoginHistory> getLoginHistory(String ssid, String authMethod) {
        // Two placeholders: ssid is bound at index 1 and authMethod at index 2.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from amionHistory where ssid = ? and authMethod = ?", 2);
        // A null argument binds SQL NULL, and because NULL = NULL is not true in SQL, a null ssid
        // or authMethod matches no rows and the method returns an empty list.
        if (ssid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, ssid);
        }
        if (authMethod == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, authMethod);
        }
        Cursor _cursor = this.database.query(_statement);
        try {
            // Indices are looked up by name once, so the mapping does not depend on the column
            // order of select *; a missing column makes getColumnIndexOrThrow throw
            // IllegalArgumentException.
            int timestampIndex = _cursor.getColumnIndexOrThrow("timestamp");
            int clocIndex = _cursor.getColumnIndexOrThrow("clocHash");
            int klocIndex = _cursor.getColumnIndexOrThrow("klocHash");
            int authMethodIndex = _cursor.getColumnIndexOrThrow("authMethod");
            int ssidIndex = _cursor.getColumnIndexOrThrow("ssid");
            int errorCodeIndex = _cursor.getColumnIndexOrThrow("errorCode");
            int ttlIndex = _cursor.getColumnIndexOrThrow("ttl");
            // The list is pre-sized to the row count, and the loop adds rows in cursor order.
            List<LoginHistory> _result = new ArrayList<LoginHistory>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Arguments follow the LoginHistory constructor order (ssid, authMethod,
                // timestamp, ttl, errorCode, then the two hash strings), which differs from the
                // column order.
                _result.add(new LoginHistory(_cursor.getString(ssidIndex), _cursor.getString(authMethodIndex),
                        _cursor.getLong(timestampIndex), _cursor.getLong(ttlIndex), _cursor.getInt(errorCodeIndex),
                        _cursor.getString(clocIndex), _cursor.getString(klocIndex)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
