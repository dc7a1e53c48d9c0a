/*
 * Keeps a SQLite history of Wi-Fi connection attempts, with an in-memory cache keyed by SSID in
 * front of it. Writes go from recordRecentConnection to insertConnection, which appends to any
 * list already cached for the SSID and then inserts one row through a reused compiled statement.
 * Reads go through getClientHistory, which asks getCachedConnections first. On a miss it runs a
 * filtered query over the columns array in its fixed order and stores the result through
 * cacheConnections. The cache map is guarded by locking on itself, and purge clears it before
 * trimming the table by age and by row count.
 */
package app.wifi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.config.ConnectionInfo;
import app.device.state.Logger2;
import app.device.state.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ClientHistoryStore
{
    // Cache time
    public long cacheTime = System.currentTimeMillis();

    // Cache size in records
    private static final int CACHE_SIZE = 200;

    // Cache expire after 2 hours
    private static final long CACHE_AGE = 2*3600*1000;

    // Cache storage
    public HashMap<String, List<ConnectionInfo>> cache = new HashMap<>();

    public RecentConnectionDbHelper dbHelper;
    /**
     * Compiled once by insertConnection on first use and rebound for every later insert.
     */
    public SQLiteStatement insertStatement;
    public static ClientHistoryStore instance;
    private static final String TAG = "OM.RecentConnectionHelper";

    // Column names for db operations
    public static final String columns[] = {"ssid", "timestamp", "dirId", "systime", "bssid",
            "connectionstatus", "connectionstatuscode", "rtnstatus", "latitude", "longitude",
            "connect_mode","require_auth","display","active","credstatus"};

    /**
     * SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when its stored
     * version is below 3.
     */
    private static class RecentConnectionDbHelper extends SQLiteOpenHelper
    {
        private static final int DATABASE_VERSION = 3;

        private static final String DATABASE_NAME = "recent_connections.db";
        private static final String TABLE_NAME = "recent_connections";

        public RecentConnectionDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                        int version) {
            super(context, name, factory, version);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // create table
            Logger2.info(TAG, "Creating Table ", TABLE_NAME);

            try {
                // The id primary key comes first, so the 15 named columns follow it in array
                // order; the version 2 migration's select * relies on this layout. A failure is
                // only logged, not rethrown.
                db.execSQL("create table " + " " + TABLE_NAME + " (" + "id integer primary key autoincrement, "
                        + " " + columns[0] + " text, "
                        + " " + columns[1] + " text, "
                        + " " + columns[2] + " text , "
                        + columns[3] + " long , "
                        + columns[4] + " text , "
                        + columns[5] + " integer , "
                        + columns[6] + " integer , "
                        + columns[7] + " integer , "
                        + columns[8] + " real , "
                        + columns[9] + " real , "
                        + columns[10] + " integer , "
                        + " " + columns[11] + " integer , "
                        + columns[12] + " integer , "
                        + columns[13] + " integer , "
                        + columns[14] + " integer "
                        + ")");

            } catch (SQLiteException e) {
                Logger2.error(TAG, e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Each case brings its old version straight to the version 3 layout and breaks, with
            // no fall-through; any other old version drops the table and its rows.
            switch ( oldVersion ) {
                case 1:
                    Logger2.info(TAG, "Migarting from version 1");
                    try {
                        // The old table is kept under a _bk name so onCreate can make the new
                        // table under the original name before rows are copied across.
                        db.execSQL( "alter table " + TABLE_NAME + " rename to " + TABLE_NAME
                                        + "_bk");
                    } catch (SQLiteException e) {
                        Logger2.error(TAG, e.getMessage());
                    }

                    // create upgraded tables
                    onCreate ( db );

                    // migrate data
                    try {
                        // Copies ssid, timestamp, dirId and systime and fills connectionstatus 1,
                        // rtnstatus 0, display 1, active 1 and credstatus -1; the other columns
                        // get no value and stay null.
                        db.execSQL( String.format( "insert into %s ( %s,%s,%s,%s,%s,%s ,%s,%s,%s)" +
                                " select %s,%s,%s,%s,1,0,1,1, %s from %s",
                                TABLE_NAME, columns[0], columns[1], columns[2], columns[3],
                                columns[5], columns[7], columns[12], columns[13], columns[14],
                                columns[0], columns[1], columns[2], columns[3],-1, TABLE_NAME + "_bk" ));
                        // The backup is dropped only after the copy succeeds; if the insert
                        // throws, the _bk table stays in the database.
                        db.execSQL( "drop table " + TABLE_NAME + "_bk" );

                    } catch ( SQLiteException e ) {
                        Logger2.error(TAG, e.getMessage());
                    }

                    break;

                case 2:
                    Logger2.info(TAG, "Migarting from version 2");
                    try {
                        db.execSQL( "alter table " + TABLE_NAME + " rename to " + TABLE_NAME + "_bk");
                    } catch (SQLiteException e) {
                        Logger2.error(TAG, e.getMessage());
                    }

                    // create upgraded tables
                    onCreate ( db );

                    // migrate data
                    try {
                        // select * yields the old id plus the old columns, with -1 appended for
                        // credstatus, so the version 2 table must hold every other column in the
                        // same order.
                        db.execSQL( String.format( "insert into %s select *, %s from %s",
                                TABLE_NAME, -1, TABLE_NAME + "_bk" ));
                        db.execSQL( "drop table " + TABLE_NAME + "_bk" );

                    } catch ( SQLiteException e ) {
                        Logger2.error(TAG, e.getMessage());
                    }

                    break;

                default:
                    try {
                        // Recreates the table with no rows copied; if the drop throws, onCreate is
                        // skipped.
                        db.execSQL("drop table " + TABLE_NAME);
                        onCreate ( db );

                    } catch (SQLiteException e) {
                        Logger2.error(TAG, e.getMessage());
                    }
                    break;
            }
        }
    }

    /**
     * Synchronized so two first callers can't build two instances; the context passed on the first
     * call is the one kept.
     */
    public synchronized static ClientHistoryStore getInstance(Context context) {

        if (instance == null) {
            instance = new ClientHistoryStore(context);
        }
        return instance;
    }

    /**
     * Only builds the helper; the file is opened or created on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public ClientHistoryStore(Context context)
    {
        // create or open database
        dbHelper = new RecentConnectionDbHelper(context, RecentConnectionDbHelper.DATABASE_NAME,
                null, RecentConnectionDbHelper.DATABASE_VERSION);
    }

    // return comma-separated string of db columns
    public final String getColumnList () {

        //NOTE: below will return strings in '[...]' style
        String columnStr = Arrays.toString(columns);
        // Arrays.toString gives "[ssid, timestamp, ..., credstatus]"; removing the brackets leaves
        // "ssid, timestamp, ..., credstatus", a usable SQL select list.
        if ( columnStr.startsWith("[")) {
            columnStr = columnStr.replaceFirst("\\[","");
        }
        if ( columnStr.endsWith("]")) {
            columnStr = columnStr.replaceFirst("\\]","");
        }

        return columnStr;
    }

    // Get count of records in db
    public int getRecordCount ()
    {
        int count = 0;
        Cursor cursor = null;

        try {
            // Returns 0 both for an empty table and when the query fails.
            cursor = dbHelper.getReadableDatabase().query(RecentConnectionDbHelper.TABLE_NAME,
                    new String[] { "count(*)" }, null, null, null, null, null);
            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            Logger2.error(TAG, e.getMessage());
            count = 0;
        }

        return count;
    }

    // Inserts a record of SSID + BSSID that the device attempted to connect to
    public synchronized void recordRecentConnection (ConnectionInfo connectionInfo, int credsStatus)
    {
        // Holds the store lock while insertConnection rebinds and executes the shared
        // insertStatement; calling insertConnection directly does not take this lock.
        insertConnection(connectionInfo, credsStatus);
    }

    //
    // Retrieve client history based on SSID and BSSID list
    // Try cache first, if not found read from DB and cached the result.
    //
    public synchronized List<ConnectionInfo> getClientHistory(String ssid, List<String> bssidList,
            int hoursAgo, boolean authsOnly)
    {
        // cursors for a query result
        Cursor cursor = null;

        // sql query
        String sql = null;

        // if hoursAgo is not supplied, default 90 days.
        if ( hoursAgo == 0 )
            hoursAgo = 2160;

        // compute time window to query
        long currentTimeMillis = System.currentTimeMillis();
        // The long literal makes the multiplication run in long: 2160 * 3600000 = 7,776,000,000,
        // beyond int range.
        long windowStart = currentTimeMillis - (hoursAgo * 3600000L);

        // Any non-null result ends the lookup, including an empty list, so an SSID cached with no
        // rows returns none until the cache is flushed.
        List<ConnectionInfo> wirelessNetworks = getCachedConnections(ssid, bssidList, windowStart);
        if (wirelessNetworks != null) {
            return wirelessNetworks;

        } else {
            wirelessNetworks = new ArrayList<ConnectionInfo>();
        }

        // make a parameter string of bssid list
        String escapedSsid = DatabaseUtils.sqlEscapeString( ssid );
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("(");
        // i counts items so the comma is left off after the last one: ["a","b"] becomes ('a','b'),
        // an empty list gives (), and a null entry becomes 'null'.
        int i = 1;
        for ( String bssid : bssidList ) {
            stringBuilder.append( DatabaseUtils.sqlEscapeString( String.valueOf( bssid ) ) );
            if ( i++ != bssidList.size())
                stringBuilder.append( ",");
        }
        stringBuilder.append (")");

        // run query
        try {
            StringBuilder buffer = new StringBuilder();
            // distinct drops identical rows, and the systime desc order puts the newest row first.
            buffer.append("select distinct ");
            buffer.append(getColumnList());
            buffer.append(" from ");
            buffer.append(RecentConnectionDbHelper.TABLE_NAME);
            buffer.append(" where ");
            buffer.append("ssid = ");
            buffer.append(escapedSsid);
            buffer.append(" and bssid in ");
            buffer.append(stringBuilder.toString());
            buffer.append(" and systime >= ");
            buffer.append(windowStart);
            if ( authsOnly ) {
                buffer.append(" and require_auth=1");
            }
            buffer.append(" order by systime desc");
            sql = buffer.toString();

            // Cursor indexes below follow the columns array: 0 ssid, 2 dirId, 3 systime, 4 bssid
            // and so on.
            cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
            if ( cursor != null ) {
                while ( cursor.moveToNext() ) {

                    // populate the list
                    long systimeMillis = cursor.getLong(3);
                    // The stored millisecond time becomes a UTC SQL time string for the
                    // constructor; the raw millis are passed as its last argument too.
                    String sqlTimeStr = StringUtils.getTimeSqlInUTC( systimeMillis );
                    wirelessNetworks.add(new ConnectionInfo(
                            // ssid,timestamp_string,dirId,bssid
                            cursor.getString(0), sqlTimeStr, cursor.getString(2),
                            cursor.getString(4),
                    // connectionstatus,connectionstatuscode,latitude,longitude
                            cursor.getInt(5), cursor.getInt(6), cursor.getDouble(8), cursor.getDouble(9),
                    // connect_mode,require_auth,rtnstatus,credstatus,systime
                            cursor.getInt(10), cursor.getInt(11), cursor.getInt(7), cursor.getInt(14), systimeMillis ));
                }
                cursor.close();
            }

        } catch ( SQLiteException e ) {
            Logger2.error(TAG, e.getMessage());
        }

        // Cached even when empty or when the query threw, and the same list is returned, so later
        // appends by insertConnection show up in the caller's list.
        cacheConnections(ssid, wirelessNetworks);
        return wirelessNetworks;
    }


    /**
     * The cache is cleared first so rows about to be deleted can't still be served from it;
     * maxRows caps the row count after the age-based delete.
     */
    public void purge(int maxRows)
    {
        synchronized(this.cache) {
            this.cache.clear();
        }

        // 2160 * 86,400,000 ms is 2160 days before now; rows with an earlier systime are deleted.
        long aged = System.currentTimeMillis() - (2160 * 86400000L);

        Logger2.info(TAG, String.format("Purging records older than timestamp %s",
                StringUtils.getTimeSqlInUTC( (System.currentTimeMillis() -
                        (2160 * 86400000L)))));
        // purge old records
        try {
            dbHelper.getWritableDatabase().execSQL(
                    "delete from " + RecentConnectionDbHelper.TABLE_NAME + " where systime < " +
                            Long.toString(aged));
            // vacuum rebuilds the file to release pages freed by the delete; it runs after each
            // delete here.
            dbHelper.getWritableDatabase().execSQL("vacuum");
        } catch ( Exception e ) {
            Logger2.error(TAG, e.getMessage());
        }

        int records_before = getRecordCount();
        int records_after = records_before;

        if ( records_before > maxRows ) {

            // Get cutoff zone by seeking nth entry by record count
            Cursor cursor = null;
            // Reads the newest maxRows systime values; the last one is the cutoff. With maxRows 3
            // and systimes 50, 40, 30, 30, 20 the cutoff is 30, only 20 is deleted, and four rows
            // stay because rows tied at the cutoff are kept.
            cursor = dbHelper.getReadableDatabase().query(false, RecentConnectionDbHelper.TABLE_NAME,
                    new String[]{"systime"}, null, null, null, null, "systime desc",
                    Integer.toString(maxRows));
            // moveToLast fails for an empty result, which leads to the error log below.
            if ( cursor != null && cursor.moveToLast() ) {

                // Purge older than cutoff
                long cutoff = cursor.getLong(0);
                try {
                    dbHelper.getWritableDatabase().execSQL("delete from " + RecentConnectionDbHelper.TABLE_NAME +
                            " where systime < " + Long.toString(cutoff));
                    dbHelper.getWritableDatabase().execSQL("vacuum");
                } catch ( Exception e ) {
                    Logger2.error(TAG, e.getMessage());
                }
                finally {
                    cursor.close();
                }

                records_after = getRecordCount();
                Logger2.info(TAG, String.format("purge: records before/after %d/%d",
                        records_before, records_after));
            } else {
                Logger2.error(TAG, "Unable to purge records");

            }
        } else {
            Logger2.info(TAG, String.format( "%d entries, skipping purge", records_before ));
        }
    }

    // Return cached connections that match query criteria
    public final List<ConnectionInfo> getCachedConnections (String ssid, List<String> bssidList,
                                                       long windowStart) {

        List<ConnectionInfo> wirelessNetworks;

        synchronized(this.cache) {

            // Try the cache
            wirelessNetworks = cache.get(ssid);
            // A null or empty cached list skips the filter and is returned as it is, so an empty
            // cached list counts as a hit.
            if ( wirelessNetworks != null && wirelessNetworks.size() > 0 ) {
                wirelessNetworks = new ArrayList<ConnectionInfo>(wirelessNetworks);
                Iterator<ConnectionInfo> iter = wirelessNetworks.iterator();
                while ( iter.hasNext()) {
                    ConnectionInfo connectionInfo = iter.next();
                    // Entries outside the time window or the BSSID list are removed from a copy,
                    // so the cached list itself stays whole for later lookups. BSSIDs are matched
                    // against displayName.
                    if ( !(connectionInfo.timestamp >= windowStart &&
                            bssidList.contains(connectionInfo.displayName)) ) {
                        iter.remove();

                    }
                }
            }
        }
        return wirelessNetworks;
    }

    // Cache ConnectionInfo data in hashmap
    public final void cacheConnections (String ssid, List<ConnectionInfo> connections)
    {
        synchronized(this.cache) {

            // get size of cache
            int total = 0;
            // Counts rows across all SSIDs; the limit applies to the total, not to each SSID.
            for (List<ConnectionInfo> value : cache.values()) {
                total += value.size();
            }

            // flush obsoletes
            if ( total >= CACHE_SIZE ||
                    (System.currentTimeMillis() - cacheTime) > CACHE_AGE ) {
                // Because cacheTime changes only on a flush, CACHE_AGE is measured from the last
                // clear, not from the last write.
                cacheTime = System.currentTimeMillis();
                cache.clear();
            }

            // Add results to cache
            List<ConnectionInfo> wirelessNetworks = cache.get(ssid);
            // Appends onto the list already in the map, which a caller may also hold; otherwise
            // the given list replaces the entry, even when it is null or empty.
            if (wirelessNetworks != null && connections != null && connections.size() > 0) {
                wirelessNetworks.addAll(connections);

            } else {
                cache.put(ssid, connections);
            }

        }
    }
    
    // inserts the event in the database. Return true if success.
    public final boolean insertConnection(ConnectionInfo ci, int credsFlag)
    {
        // add to cache
        List<ConnectionInfo> list = new ArrayList<>();
        list.add(ci);
        // The cache is updated before the database write, so the entry stays cached even if the
        // insert fails. Only SSIDs already loaded from the database are updated.
        synchronized (this.cache) {
            if (cache.containsKey(ci.ssid)) {
                cacheConnections(ci.ssid, list);
                // A flush inside cacheConnections leaves this one entry as the SSID's whole list,
                // which would hide its other rows in the database, so the SSID is dropped instead.
                if (cache.get(ci.ssid) == list) {
                    cache.remove(ci.ssid);
                }
            }
        }

        try {
            // Compiled on first use with 15 placeholders in columns order, then reused; every call
            // rebinds all 15 values.
            if (insertStatement == null) {
                String sql = String.format(
                        "insert into %s (%s,%s,%s ,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)" +
                                " values(?,?,?,?, ?,?,?,?, ?,?,?,? ,?,?,?)",
                        RecentConnectionDbHelper.TABLE_NAME, columns[0], columns[1], columns[2],
                        columns[3], columns[4], columns[5], columns[6], columns[7], columns[8],
                        columns[9], columns[10], columns[11], columns[12], columns[13], columns[14]);

                insertStatement = dbHelper.getWritableDatabase().compileStatement(sql);
            }

            // Placeholders are positional: parameter n is stored in columns[n-1], and
            // getClientHistory reads it back at cursor index n-1.
            insertStatement.bindString(1, StringUtils.null2Empty(ci.ssid));

            insertStatement.bindString(2, StringUtils.null2Empty(ci.bssid));

            insertStatement.bindString(3, StringUtils.null2Empty(ci.securityType));

            // Parameter 4 is systime, the value getClientHistory filters and orders on and purge
            // compares against.
            insertStatement.bindLong(4, ci.timestamp);

            // bssid is moved to displayName
            insertStatement.bindString(5, StringUtils.null2Empty(ci.displayName));

            insertStatement.bindLong(6, ci.signalLevel);

            insertStatement.bindLong(7, ci.quality);

            insertStatement.bindDouble(8, ci.rank);

            insertStatement.bindDouble(9, ci.latitude);

            insertStatement.bindDouble(10, ci.longitude);

            insertStatement.bindLong(11, ci.attempts);

            insertStatement.bindLong(12, ci.failures);

            // Parameter 13 is the display column; credsFlag also fills active at parameter 14.
            insertStatement.bindLong(13, credsFlag);

            insertStatement.bindLong(14, credsFlag); // active=credsFlag

            // ci.networkId is stored in credstatus, the last column.
            insertStatement.bindLong(15, ci.networkId);

            // executeInsert returns the new row id, or -1 when no row was added without an
            // exception being thrown.
            long row = insertStatement.executeInsert();

            Logger2.info(TAG, "inserted client connection history record :", row, ",ssid:",
                    StringUtils.null2Empty(ci.ssid), ",BSSID:", StringUtils.null2Empty(ci.displayName) );

            return (row == -1 ? false : true );


        } catch ( SQLiteException e ) {
            Logger2.error(TAG, e.getMessage());
        }
        catch ( Exception e ) {
            Logger2.error(TAG, e.getMessage());
        }

        // Reached only after a caught exception.
        return false;
    }
}
