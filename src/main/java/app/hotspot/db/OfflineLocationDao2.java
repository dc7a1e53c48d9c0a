/*
 * Stores and reads OfflineLocation rows in the LSOfflineLocation table of a Room database. The
 * constructor builds one insert adapter and two reusable statements, delete by key and rename by
 * key, all bound to the same database. insertLSOfflineLocation writes through the adapter inside a
 * transaction. loadLSOfflineLocations maps every row into an OfflineLocation, and
 * getLSOfflineLocationCount reads the row count.
 */
package app.hotspot.db;

import android.database.Cursor;

import app.model.OfflineLocation;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class OfflineLocationDao2 implements OfflineLocationDao {

    public final RoomDatabase db;
    public final androidx.room.EntityInsertionAdapter insertAdapter;
    /**
     * A SharedSQLiteStatement compiles its query once and hands out the same statement through
     * acquire and release.
     */
    public final SharedSQLiteStatement deleteStatement;
    public final SharedSQLiteStatement updateNameStatement;

    public OfflineLocationDao2(RoomDatabase database) {
        super();
        this.db = database;
        insertAdapter = new OfflineLocationInsertAdapter(this, database);
        deleteStatement = new OfflineLocationDeleteQuery(this, database);
        updateNameStatement = new OfflineLocationUpdateQuery(this, database);
    }

    public void insertLSOfflineLocation(OfflineLocation location) {
        // The insert commits only if insertAdapter.insert returns; an exception skips
        // setTransactionSuccessful, and endTransaction rolls the write back.
        db.beginTransaction();
        try {
            insertAdapter.insert(location);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Loads the whole table with no WHERE, ORDER BY or LIMIT, so rows arrive in SQLite's order and
     * an empty table gives an empty list.
     */
    public List<OfflineLocation> loadLSOfflineLocations() {
        final String _sql = "SELECT * FROM LSOfflineLocation";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = db.query(_statement);
        try {
            // Column positions are looked up by name once; a missing column makes
            // getColumnIndexOrThrow throw before any row is read.
            final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfCenterLat = _cursor.getColumnIndexOrThrow("centerLat");
            final int _cursorIndexOfCenterLong = _cursor.getColumnIndexOrThrow("centerLong");
            final int _cursorIndexOfRadius = _cursor.getColumnIndexOrThrow("radius");
            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
            final int _cursorIndexOfSpanLat = _cursor.getColumnIndexOrThrow("spanLat");
            final int _cursorIndexOfSpanLong = _cursor.getColumnIndexOrThrow("spanLong");
            final List<OfflineLocation> _result = new ArrayList<>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final OfflineLocation _item;
                // Each row yields a new OfflineLocation whose eight fields are copied straight
                // from the matching columns.
                _item = new OfflineLocation();
                final String _tmpKey;
                _tmpKey = _cursor.getString(_cursorIndexOfKey);
                _item.key = _tmpKey;
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.name = _tmpName;
                final double _tmpCenterLat;
                _tmpCenterLat = _cursor.getDouble(_cursorIndexOfCenterLat);
                _item.centerLat = _tmpCenterLat;
                final double _tmpCenterLong;
                _tmpCenterLong = _cursor.getDouble(_cursorIndexOfCenterLong);
                _item.centerLong = _tmpCenterLong;
                final double _tmpRadius;
                _tmpRadius = _cursor.getDouble(_cursorIndexOfRadius);
                _item.radius = _tmpRadius;
                final double _tmpSize;
                _tmpSize = _cursor.getDouble(_cursorIndexOfSize);
                _item.size = _tmpSize;
                final double _tmpSpanLat;
                _tmpSpanLat = _cursor.getDouble(_cursorIndexOfSpanLat);
                _item.spanLat = _tmpSpanLat;
                final double _tmpSpanLong;
                _tmpSpanLong = _cursor.getDouble(_cursorIndexOfSpanLong);
                _item.spanLong = _tmpSpanLong;
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled statement released both on return and on
            // exception.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * COUNT(*) returns one row, so moveToFirst normally succeeds and an empty table gives 0 from
     * getInt(0); the else branch also answers 0 if the cursor is empty.
     */
    public int getLSOfflineLocationCount() {
        final String _sql = "select COUNT(*) from LSOfflineLocation";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = db.query(_statement);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
