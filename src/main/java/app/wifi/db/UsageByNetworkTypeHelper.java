/*
 * Keeps daily byte totals for the wifi and mds network types in a SQLite table, with one row per
 * write. updateCounters sums live traffic into two in-memory interval counters, and
 * handleTimeBoundary writes them as rows for a date and zeroes them. getNetworkUsage sums rows for
 * a date or date range; consolidate folds past days' rows into one per date and type; purge
 * deletes rows older than a cutoff. One shared instance comes from getInstance.
 */
package app.wifi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.device.state.Logger2;
import app.usage.DateUtil;
import app.usage.TrafficBytes;
import app.usage.TrafficCounter;
import app.usage.TrafficCounters;

public class UsageByNetworkTypeHelper {
	public static UsageByNetworkTypeHelper instance = null;
	public final SQLiteOpenHelper dbHelper;
	/**
	 * Compiled on the first insert and reused afterward; each call rebinds all five parameters.
	 */
	public SQLiteStatement insertStatement;
	public final TrafficCounter intervalWifiCounter;
	public final TrafficCounter intervalMdsCounter;
	/**
	 * Result cursor of the last getNetworkUsage call; left open after a hit and closed at the
	 * start of the next call.
	 */
	public Cursor cursor;
	
	private static final String TAG_DBINSERT_OK = "RECORDED";
	private static final String TAG_DBINSERT_FAIL = "DB INSERT FAILED";
	private static final String CONSOLIDATED = "CONSOLIDATED";
	protected static final String TAG = "OM.UsageByNetworkTypeHelper";
    
    private static final String TABLE = "usage_by_network_type";
	private static final String DATABASE = "usage_by_network_type.db";
    private static final int VERSION = 2;
    private static final String KEY_ID = "id"; 
    private static final String KEY_DATE = "date";
    private static final String KEY_NETWORKTYPE = "type";
    private static final String KEY_TXBYTES = "bytes_tx";
    private static final String KEY_RXBYTES = "bytes_rx";
    private static final String KEY_TS = "ts";
    /**
     * Aggregates, so a query returns one total per column instead of individual rows.
     */
    private static final String [] COLUMNS = {"sum(bytes_tx)", "sum(bytes_rx)"};
    private static final String [] CONSOLIDATED_COLUMNS = {KEY_DATE, KEY_NETWORKTYPE, "sum(bytes_tx)", "sum(bytes_rx)"};
	private static class DbHelper extends SQLiteOpenHelper {
		private static final String DATABASE_CREATE = "create table " + TABLE 
				+ " (" + KEY_ID + " integer primary key autoincrement,  " 
				+ KEY_DATE + " text,  "
				+ KEY_NETWORKTYPE + " text,  "
				+ KEY_TXBYTES + " integer,  "
				+ KEY_RXBYTES + " integer,  "
				+ KEY_TS + " text)";
				
		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}
		
		/**
		 * Drops and recreates the table, so every stored row is lost when VERSION changes.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table " + TABLE);
			db.execSQL(DATABASE_CREATE);
		}
	}
	
	/**
	 * Creates the helper on first use; synchronized, so concurrent first calls share one instance.
	 */
	public static synchronized UsageByNetworkTypeHelper getInstance(Context context) {
		if (instance == null) {
			instance = new UsageByNetworkTypeHelper(context);
		}
		return instance;
	}
	
	public UsageByNetworkTypeHelper(Context context) {
		dbHelper = new DbHelper(context, DATABASE, null, VERSION);
		intervalWifiCounter = new TrafficCounter(TrafficCounter.wifiLabel, "media");
		intervalMdsCounter = new TrafficCounter(TrafficCounter.mdsLabel, "media");
	}
	
	public final boolean insertRecord(String date, String networkType, long txBytes, long rxBytes, String ts) {
		boolean ret = false;  // by default, insert fails
		try {
			if (insertStatement == null) {
				insertStatement = dbHelper.getWritableDatabase().compileStatement(
						"insert into " + TABLE + " (" + KEY_DATE + ", " + KEY_NETWORKTYPE + ", " 
						+ KEY_TXBYTES + ", " + KEY_RXBYTES + ", " + KEY_TS + ") values (?,?,?,?,?)");  
			}
			insertStatement.bindString(1, date);
			insertStatement.bindString(2, networkType);
			insertStatement.bindLong(3, txBytes);
			insertStatement.bindLong(4, rxBytes);
			insertStatement.bindString(5, ts); 
			// executeInsert yields -1 on failure and otherwise the new row id; a SQLiteException
			// also leaves ret false.
			ret = insertStatement.executeInsert() != -1;  // return rowID if succeed
			Logger2.verbose(TAG, String.format("%s: %s tx=%d rx=%d", TAG_DBINSERT_OK, networkType, txBytes, rxBytes));
			if (!ret)
				Logger2.error(TAG, TAG_DBINSERT_FAIL);
		} catch (SQLiteException ex) {
			Logger2.error(TAG, ex.getMessage());
		}
		return ret;
	}

	public final boolean insertCounters(String date, String networkType, TrafficCounters counters) {
        // A row is written when at least one direction has bytes: tx 0 with rx 512 is stored,
        // while both 0 is not.
        if (counters.txBytes <= 0 && counters.rxBytes <= 0) {
        	Logger2.verbose(TAG, "insert: counters are zero, skipping db insert");
        	return false;
    	}
   	
		return insertRecord(date, networkType, counters.txBytes, counters.rxBytes, DateUtil.getCurrentTimeString());
	}

 	// gets summary based on criteria passed in sqlparam
	public synchronized TrafficBytes getNetworkUsage(String sqlparam, String networkType) {
		// Stays null when the query finds no row or throws.
		TrafficBytes traffic = null;
		try {
			Logger2.info(TAG, "getNetworkUsage: " + sqlparam);

			// this one does aggregation for rx/tx bytes, so no recs, just one rec
			// be sure to close it at every fetch if it's still open
			if (cursor != null && !cursor.isClosed())  
				cursor.close();

			cursor = dbHelper.getReadableDatabase().query(true, TABLE, COLUMNS, sqlparam, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					traffic = new TrafficBytes("usage", networkType, cursor.getLong(0), cursor.getLong(1));
				} else {
					cursor.close();
				}
			}
		} catch (SQLiteException ex) {
			if (cursor != null)
				cursor.close();
			Logger2.error(TAG, ex.getMessage());
		}
		return traffic;
	}
	
	public TrafficBytes getNetworkUsage(String fromDate, String endDate, String networkType) {
		String sqlparam;
		// Dates are compared as text, so their format must sort as strings in date order; a range
		// includes both ends.
		if (fromDate.equals(endDate)) {  // from and to dates are the same, single date to fetch
			sqlparam = String.format("%s='%s' and %s='%s'", KEY_DATE, fromDate, KEY_NETWORKTYPE, networkType);
		} else {
			sqlparam = String.format("%s>='%s' and %s<='%s' and %s='%s'", 
					KEY_DATE, fromDate, KEY_DATE, endDate, KEY_NETWORKTYPE, networkType);
		}
		return getNetworkUsage(sqlparam, networkType);
	}
	
	// consolidate previous days' non-consolidated daily usage into one
	public int consolidate(String currentDate) {
		int consolidatedcount = 0;
		Logger2.info(TAG, String.format("consolidate: %s %d", currentDate, getRecordCount()));
		Cursor cursor = null;
		boolean inTransaction = false;
		try {
			// Inserts and deletes share one transaction. A failed insert returns before
			// setTransactionSuccessful, so endTransaction in finally rolls everything back.
			dbHelper.getWritableDatabase().beginTransaction();
			// Ensures endTransaction runs only after beginTransaction succeeded.
			inTransaction = true;
			// Selects past rows not yet consolidated. Rows written here carry ts CONSOLIDATED, so
			// the later delete with the same clause removes only the originals.
			String sqlwhere = String.format("%s<'%s' and %s<>'%s'", KEY_DATE, currentDate, KEY_TS, CONSOLIDATED);
			// Grouped by date and type. Example: three wifi rows and two mds rows for one past day
			// become two CONSOLIDATED rows and five deletions; an earlier CONSOLIDATED row for
			// that day stays separate.
			cursor = dbHelper.getReadableDatabase().query(true, TABLE, CONSOLIDATED_COLUMNS, sqlwhere,
					null, KEY_DATE + ", " + KEY_NETWORKTYPE, null, null, null);

			if (cursor != null) {
				for (consolidatedcount=0; cursor.moveToNext(); consolidatedcount++)
					if (!insertRecord(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), CONSOLIDATED))
						return 0;

				cursor.close();
				int delcount = dbHelper.getWritableDatabase().delete(TABLE, sqlwhere, null);
				Logger2.info(TAG, String.format("consolidate: %d records consolidated to %d records", delcount, consolidatedcount));
			}
			dbHelper.getWritableDatabase().setTransactionSuccessful();
		} catch (SQLiteException ex) {
			Logger2.error(TAG, ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (inTransaction) {
				try {
					dbHelper.getWritableDatabase().endTransaction();
				} catch (Exception ex) {
					Logger2.error(TAG, "Exception:", ex.getMessage());
				}
			}
		}
		// Number of grouped rows written.
		return consolidatedcount;
	}
	
	public void purge(int backdays) {
		int totalRecordsBefore = getRecordCount();
		// Deletes rows whose date sorts before the string DateUtil builds from backdays; vacuum
		// then shrinks the database file.
		String delete = DateUtil.getDateString(backdays);
		try {
			// purge prior days' usage
			dbHelper.getWritableDatabase().execSQL(String.format("delete from %s where %s < '%s'", TABLE, KEY_DATE, delete));
			// vacuum database file
			dbHelper.getWritableDatabase().execSQL("vacuum");
		} catch (Exception ex) {
			Logger2.error(TAG, ex.getMessage());
		}
		int totalRecordsAfter = getRecordCount();
		Logger2.info(TAG, String.format("purge: records before/after %d/%d", totalRecordsBefore, totalRecordsAfter));
	}

	// accumulate bytes per timeboundary interval - callback for wifi and mds counters
	public void updateCounters(TrafficCounters wifiCounters, TrafficCounters mdsCounters) {
		// Null counters are skipped. The lock keeps these additions from interleaving with
		// handleTimeBoundary's write and reset.
		synchronized (this) {
			if (wifiCounters != null) {
				intervalWifiCounter.updateCounters(wifiCounters);
				Logger2.verbose(TAG, String.format("updateCounters: mIntervalWifiCounter tx=%d rx=%d", 
						intervalWifiCounter.txBytes, intervalWifiCounter.rxBytes));
			}				
			if (mdsCounters != null) {
				intervalMdsCounter.updateCounters(mdsCounters);
				Logger2.verbose(TAG, String.format("updateCounters: mIntervalMdsCounter tx=%d rx=%d", 
						intervalMdsCounter.txBytes, intervalMdsCounter.rxBytes));
			}
		}
	}
	
	// stores the interval counters for the given date and resets them
	public void handleTimeBoundary(String date) {
		synchronized (this) {
			// A null date discards the interval totals without writing them.
			if (date != null) {
				insertCounters(date, TrafficCounter.wifiLabel, intervalWifiCounter);
				insertCounters(date, TrafficCounter.mdsLabel, intervalMdsCounter);
			}
			// Counters are zeroed whether or not the inserts succeeded, so each interval is
			// written at most once.
			intervalWifiCounter.txBytes = 0;
			intervalWifiCounter.rxBytes = 0;
			intervalMdsCounter.txBytes = 0;
			intervalMdsCounter.rxBytes = 0;
		}		
	}
	
	public int getRecordCount() {
    	int numElements = 0;
    	try {
			Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, new String[] {"count(*)"}, 
					null, null, null, null, null);
	    	if (cursor != null) {
	    		// An empty result or a SQLiteException yields 0.
	    		numElements = cursor.moveToFirst() ? cursor.getInt(0) : 0;
	    		cursor.close();
	    	}
		} catch (SQLiteException ex) {
			Logger2.error(TAG, ex.getMessage());
			return 0;
		}
		return numElements;
	}
}
