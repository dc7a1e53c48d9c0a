/*
 * Stores transmitted and received byte deltas in a SQLite table, one row per key and interval.
 * Callers feed current counters through updateCounters, which keeps the latest value per key in
 * lastCounters and, once an interval exists, a first-seen copy in startSnapshots.
 * handleTimeBoundary closes an interval: through recordUsage, recordDelta and insertUsage it
 * writes the last-minus-start delta for each key, then starts fresh snapshots from the given
 * records and drops counters for keys no longer present. recordUsage needs startSnapshots, which
 * stays null until the first handleTimeBoundary. purge deletes rows by date, and consolidate folds
 * older rows into summed rows.
 */
package app.wifi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.device.state.Logger2;
import app.usage.DateUtil;
import app.usage.UsageRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ProcessUsageStore {

    public static ProcessUsageStore instance;
    /**
     * Used both as the table name and, with .db appended, as the database file name.
     */
    private static final String TABLE_NAME = "usage_by_app";
    public SQLiteOpenHelper dbHelper;
    public SQLiteStatement insertStatement;

    /**
     * Null until the first handleTimeBoundary; after that it holds the counters each key had when
     * the current interval began.
     */
    public HashMap<String, UsageRecord> startSnapshots;
    /**
     * Latest counters per key, updated in place by updateCounters and read by recordUsage.
     */
    public HashMap<String, UsageRecord> lastCounters = new HashMap<>();

    private static class UsageByAppDbHelper extends SQLiteOpenHelper {

        private static final String _ID = "id";

        private static final String DATE = "date";
        private static final String PROCESS_NAME = "app";
        private static final String PACKAGE_NAME = "package";
        private static final String PID = "pid";
        private static final String TX_BYTES= "bytes_tx";
        private static final String RX_BYTES = "bytes_rx";
        private static final String TIME_STAMP = "ts";

        private static final int DATABASE_VERSION = 2;

        private static final String DATABASE_NAME = ProcessUsageStore.TABLE_NAME + ".db";

        private static final String TABLE_NAME = ProcessUsageStore.TABLE_NAME;

        /**
         * The id column comes first, then the seven data columns in the order insertUsage binds
         * them.
         */
        private static final String TABLE_CREATE_STATEMENT = "create table " +
                TABLE_NAME + " (" + _ID + " integer primary key autoincrement, " +
                " " + DATE + " text, " +
                " " + PROCESS_NAME + " text, " +
                " " + PACKAGE_NAME + " text, " +
                " " + PID + " integer, " +
                " " + TX_BYTES + " integer, " +
                " " + RX_BYTES + " integer, " +
                " " + TIME_STAMP + " text)";

        public UsageByAppDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                  int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(TABLE_CREATE_STATEMENT);

        }

        /**
         * Any version change drops the table with its rows and recreates it empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // drop and create schema
            db.execSQL("drop table " + TABLE_NAME);
            db.execSQL(TABLE_CREATE_STATEMENT);

        }
    }

    public static synchronized ProcessUsageStore getInstance(Context context) {

        if (instance == null) {
            instance = new ProcessUsageStore(context);
        }

        return instance;
    }

    public ProcessUsageStore(Context context)
    {
        // create or open database
        dbHelper = new UsageByAppDbHelper(context, UsageByAppDbHelper.DATABASE_NAME,
                null, UsageByAppDbHelper.DATABASE_VERSION);
    }

    /**
     * Parameters 1 to 7 go to date, app, package, pid, bytes_tx, bytes_rx and ts, in that order.
     */
    public final boolean insertUsage(String date, String process, String pkg, long pid,
                                long tx, long rx, String timestamp)
    {
        boolean success = false;

        try {
            if (insertStatement == null) {
                String insertSql = "insert into " + TABLE_NAME + " (" +
                        UsageByAppDbHelper.DATE + ", " +
                        UsageByAppDbHelper.PROCESS_NAME + ", " +
                        UsageByAppDbHelper.PACKAGE_NAME + ", " +
                        UsageByAppDbHelper.PID + ", " +
                        UsageByAppDbHelper.TX_BYTES + ", " +
                        UsageByAppDbHelper.RX_BYTES + ", " +
                        UsageByAppDbHelper.TIME_STAMP + ") " +
                        "values (?,?,?,?,?,?,?)";

                insertStatement = dbHelper.getWritableDatabase().compileStatement(insertSql);
            }

            // bindString throws IllegalArgumentException for a null value; it is not a
            // SQLiteException, so it reaches the caller.
            insertStatement.bindString(1, date);
            insertStatement.bindString(2, process);
            insertStatement.bindString(3, pkg);
            insertStatement.bindLong(4, pid);
            insertStatement.bindLong(5, tx);
            insertStatement.bindLong(6, rx);
            insertStatement.bindString(7, timestamp);

            // database will not be modified if bytes are 0s, simply return true.
            if ( tx == 0 && rx == 0 ) {
                success = true;

            } else {
                long row = insertStatement.executeInsert();
                success = (row != -1);
                Logger2.verbose(TAG, String.format("RECORDED: %s:%d %s tx=%d rx=%d",
                        process, pid, date, tx, rx));
                if ( !success ) {
                    Logger2.error(TAG, "DB INSERT FAILED");
                }
            }
        }


        catch ( SQLiteException e ) {
            Logger2.error(TAG, e.getMessage());
        }

        return success;
    }

    /**
     * A static final constant, so the uses of TAG earlier in the class see this value.
     */
    private static final String TAG = "OM.UsageByAppHelper";

    public int getRecordCount ()
    {
        int count = 0;

        Cursor cursor = null;
        try {
            // Returns 0 for an empty table and also when the query fails.
            cursor = dbHelper.getReadableDatabase().query(UsageByAppDbHelper.TABLE_NAME,
                    new String[] { "count(*)" }, null, null, null, null, null);
            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }

        } catch ( SQLiteException e ) {
            Logger2.error(TAG, e.getMessage());
            count = 0;
        }

        return count;
    }

    public void purge(int retentionDays)
    {
        int records_before = getRecordCount();
        // The cutoff string is compared as text against the date column, so both need a format
        // whose text order matches date order.
        String cutoff = DateUtil.getDateString(retentionDays);

        // delete obsoletes
        try {
            // cutoff is quoted into the SQL text rather than bound.
            dbHelper.getWritableDatabase().execSQL(
                    String.format( "delete from %s where date < '%s'",
                            TABLE_NAME, cutoff ));
            dbHelper.getWritableDatabase().execSQL("vacuum");

        } catch ( Exception e ) {
            Logger2.error(TAG, e.getMessage());
        }

        int records_after = getRecordCount();
        Logger2.info(TAG, String.format("purge: records before/after %d/%d",
                records_before, records_after));
    }

    /**
     * Stores a copy the first time a key is seen, so later changes to the caller's objects don't
     * alter stored values. Always returns true.
     */
    public boolean updateCounters(ArrayList<UsageRecord> records)
    {
        synchronized (this) {
            for (UsageRecord record : records) {
                UsageRecord prev = this.lastCounters.get(record.getKey());
                // A key first seen mid-interval gets its first reported counters as its start, so
                // its delta covers only the time after that.
                if (this.startSnapshots != null && this.startSnapshots.get(record.getKey()) == null) {
                    this.startSnapshots.put(record.getKey(), new UsageRecord(record));
                    Logger2.verbose(TAG, "recordUsage (new start): " + record.toString());
                }

                if (prev == null) {
                    this.lastCounters.put(record.getKey(), new UsageRecord(record));
                    Logger2.verbose(TAG, "recordUsage (new): " + record.toString());
                }

                else {
                    // Only the byte counts are overwritten; the other fields keep the values from
                    // the first record for this key.
                    prev.txBytes = record.txBytes;
                    prev.rxBytes = record.rxBytes;
                    Logger2.verbose(TAG, "recordUsage (existing): " + prev.toString());
                }
            }

            return true;

        }
    }

    /**
     * Folds rows dated before beforeDate into one summed row per date, process and package inside
     * one transaction; returns how many groups were read.
     */
    public int consolidate(String beforeDate) {

        Logger2.info(TAG, String.format("consolidate: %s %d",
                beforeDate, getRecordCount()));

        String[] columns = {
                UsageByAppDbHelper.DATE,
                UsageByAppDbHelper.PROCESS_NAME,
                UsageByAppDbHelper.PACKAGE_NAME,
                UsageByAppDbHelper.PID,
                "sum(" + UsageByAppDbHelper.TX_BYTES + ")",
                "sum(" + UsageByAppDbHelper.RX_BYTES + ")"
        };

        // Rows whose ts is CONSOLIDATED are left out of both the grouping query and the delete, so
        // summed rows inserted here survive the delete and are never summed twice.
        String where = String.format( "%s<%s and %s<>'%s'",
            UsageByAppDbHelper.DATE, DatabaseUtils.sqlEscapeString( String.valueOf( beforeDate ) ),
                UsageByAppDbHelper.TIME_STAMP, "CONSOLIDATED" );

        int records_affected = 0;
        int new_records = 0;
        Cursor cursor = null;
        boolean inTransaction = false;
        try {

            dbHelper.getWritableDatabase().beginTransaction();
            inTransaction = true;

            // pid is not grouped, so each group reports the pid of one of its rows. Three rows
            // with bytes_tx 10, 20 and 30 give one row with 60.
            cursor = dbHelper.getReadableDatabase().query(true,
                    UsageByAppDbHelper.TABLE_NAME, columns, where, null,
                    UsageByAppDbHelper.DATE + ", " + UsageByAppDbHelper.PROCESS_NAME + ", " + UsageByAppDbHelper.PACKAGE_NAME,
                    null, null, null);
            if (cursor != null) {

                while (cursor.moveToNext()) {

                    // A failed insert throws, so setTransactionSuccessful is skipped and the
                    // transaction rolls back. A group summing to zero adds no row but is still
                    // counted, and its rows are still deleted.
                    if (!insertUsage(
                            cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getLong(3), cursor.getLong(4), cursor.getLong(5),
                        "CONSOLIDATED")) {
                        throw new SQLiteException("consolidate: insert failed");
                    }

                    new_records++;
                }
                cursor.close();
            }

            // Removes the original rows with the same filter; the return value is how many went.
            records_affected = dbHelper.getWritableDatabase().delete(
                    UsageByAppDbHelper.TABLE_NAME, where, null);

            dbHelper.getWritableDatabase().setTransactionSuccessful();

            Logger2.info(TAG, String.format("consolidate: %d records consolidated to %d records",
                    records_affected, new_records));


        } catch ( SQLiteException e ) {
            Logger2.error(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // endTransaction commits only if setTransactionSuccessful ran; otherwise the inserts
            // and the delete are rolled back together.
            if (inTransaction) {
                dbHelper.getWritableDatabase().endTransaction();
            }
        }

        return new_records;
    }

    /**
     * Deltas are recorded against the old snapshots before they are replaced; reversing this would
     * measure them from the new start.
     */
    public void handleTimeBoundary(String timeStamp, ArrayList<UsageRecord> records)
    {
        synchronized (this) {

            if (this.startSnapshots != null && timeStamp != null) {
                // Skipped on the first call, when no snapshots exist yet, and when timeStamp is
                // null.
                recordUsage(timeStamp);
            }

            Logger2.verbose(TAG, "=== handleTimeBoundary ===");

            // reset start
            this.startSnapshots = new HashMap<>();
            for (UsageRecord record : records) {
                // The caller's record objects are stored directly here, not copied as in
                // updateCounters.
                this.startSnapshots.put(record.getKey(), record);
                Logger2.verbose(TAG, "new start: " + record);
            }

            // remove obsoletes
            if (this.lastCounters.values() != null) {
                // Dropping counters for keys missing from the new records makes a key that
                // reappears later start again as new in updateCounters.
                Iterator<UsageRecord> si = this.lastCounters.values().iterator();
                while (si.hasNext()) {
                    UsageRecord record = si.next();
                    if (!this.startSnapshots.containsKey(record.getKey())) {
                        Logger2.verbose(TAG, "purging: " + record.toString());
                        si.remove();
                    }
                }
            }

        }
    }

    // record usage deltas against the start snapshots
    public boolean recordUsage(String timeStamp) {

        Logger2.verbose(TAG, "== recordUsage ==");

        synchronized (this) {

            if (this.lastCounters.values() != null) {
                for (UsageRecord lastCounter : this.lastCounters.values()) {
                    UsageRecord start = this.startSnapshots.get(lastCounter.getKey());
                    if (start != null) {
                        recordDelta(timeStamp, lastCounter, start);
                    }
                }
            }

            return true;
        }
    }


    // Inserts the byte delta as a record in the table
    public final boolean recordDelta (String timeStamp, UsageRecord last, UsageRecord start)
    {
        // Start tx 1000 and last tx 1500 give 500. A counter that went down, as after a reset,
        // gives a negative value, and the whole record is skipped.
        long delta_tx = last.txBytes - start.txBytes;
        long delta_rx = last.rxBytes - start.rxBytes;

        if ( delta_tx >= 0 && delta_rx >= 0 ) {
            // interfaceType fills the app column, interfaceName package and index pid; timeStamp
            // goes to date and the current time string to ts.
            return insertUsage(timeStamp, last.interfaceType, last.interfaceName, last.index,
                    delta_tx, delta_rx, DateUtil.getCurrentTimeString());
        }
        else {
            Logger2.warn(TAG, String.format(
                    "ignoring negative values lastTx=%d lastRx%d startTx=%d startRx=%d",
                    last.txBytes, last.rxBytes, start.txBytes, start.rxBytes));
            return false;
        }
    }
}
