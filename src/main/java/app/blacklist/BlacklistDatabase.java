/*
 * Keeps blacklisted network rows (ssid, mac, filter action, filter) in one of two SQLite files,
 * blnwrk_a.db and blnwrk_b.db, and a UserPrefs flag picks which file is queried and which is
 * refilled. getInstance opens the query-side file. loadBlacklistNetworkRecords gets the other file
 * through getUpdateInstance, empties it, and passes every listed blacklist file through a
 * BlacklistParser bound to it. swapInstances closes both files, clears both singletons and writes
 * the inverted flag, so the next getInstance and getUpdateInstance calls open the files the other
 * way round. The two singletons and appContext are static shared state, and every getInstance or
 * getUpdateInstance call overwrites appContext.
 */
package app.blacklist;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.config.BlacklistParser;
import app.config.CmPolicyParser2;
import app.config.Config;
import app.config.PolicyFileName;
import app.config.UserPrefs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class BlacklistDatabase
{
    private static final String TAG = "OM.ManualLoginNetworkHelper";
    private static final String NAME = "blnwrk";
    private static final String EXT = ".db";
    static final String BLACKLIST_NETWORK_TABLE = "blacklist_network";
    static final String COL_ID = "id";
    static final String COL_SSID = "ssid";
    static final String COL_MAC = "mac";
    static final String COL_ACTION = "filterAction";
    static final String COL_FILTER = "filter";

    /**
     * The order of these columns fixes the cursor indexes that select reads: 0 is ssid and 1 is
     * mac.
     */
    public String[] allColumns = new String[] {
            COL_SSID, COL_MAC, COL_ACTION, COL_FILTER
    };

    static {
        "XML".toLowerCase(Locale.US);
        PolicyFileName policyFileName = CmPolicyParser2.cmPolicyTag;
    }

    public static Context appContext = null;

    public static BlacklistDatabase instance = null;
	public static BlacklistDatabase updateInstance = null;

    /**
     * Opens a single blacklist file by name. The table is created on first open and rebuilt on
     * upgrade.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Every data column is stored as text. The autoincrement id is never read back by select.
         */
        private static final String DATABASE_CREATE = "create table " + BLACKLIST_NETWORK_TABLE + " (" +
                COL_ID + " integer primary key autoincrement,  " +
                COL_SSID + " text,  " +
                COL_MAC + " text,  " +
                COL_ACTION + " text,  " +
                COL_FILTER + " text)";

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
			Logger2.info(TAG, "onCreate");
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger2.info(TAG, String.format("onUpgrade from %d to %d", oldVersion, newVersion));
            // An upgrade discards every row instead of migrating it, so the table stays empty
            // until the next load fills it again.
            db.execSQL("drop table " + BLACKLIST_NETWORK_TABLE);
			Logger2.info(TAG, "onCreate");
            db.execSQL(DATABASE_CREATE);
        }
    }

    public SQLiteStatement insertStatement;

    public DatabaseHelper helper;

    /**
     * Only the first call builds the instance, and it fixes which file the instance uses. Later
     * calls just replace appContext.
     */
    public static synchronized BlacklistDatabase getInstance(Context context)
    {
        if ( instance == null )
            instance = new BlacklistDatabase(context, false);

        appContext = context;
        return instance;
    }

    public static synchronized BlacklistDatabase getUpdateInstance(Context context)
    {
        if ( updateInstance == null )
            updateInstance = new BlacklistDatabase(context, true);

        appContext = context;
        return updateInstance;
    }

    /**
     * Each compiled insert statement is closed before its helper closes the database it was
     * compiled on. Both singletons are then set to null, so the next getInstance or
     * getUpdateInstance call builds new instances with the new flag.
     */
    public static synchronized void swapInstances(Context context) {
		if ( instance != null) {
			if ( instance.insertStatement != null ) {
				instance.insertStatement.close();
			}
			if ( instance.helper != null ) {
				instance.helper.close();
			}
		}
		if ( updateInstance != null) {
			if ( updateInstance.insertStatement != null ) {
				updateInstance.insertStatement.close();
			}
			if ( updateInstance.helper != null ) {
				updateInstance.helper.close();
			}
		}
		instance = null;
		updateInstance = null;
		UserPrefs userPrefs = UserPrefs.getInstance(context);
		boolean updatePref = !UserPrefs.getInstance(context).isUsingBlacklistDbA();
		SharedPreferences.Editor edit = userPrefs.getEditor();
		// Writes the negation of the current isUsingBlacklistDbA value under the key "using
		// blnwrk_a.db". The log line that follows reads the flag back after the commit.
		edit.putBoolean("using " + NAME + "_a" + EXT, updatePref);
		edit.commit();
		Logger2.info(TAG, "swapInstances: isUsingBlNwrkDbA=" + UserPrefs.getInstance(context).isUsingBlacklistDbA());
	}
	
    /**
     * The flag decides which file is query and which is update. When it is true, query is
     * blnwrk_a.db and update is blnwrk_b.db; when it is false, the two are reversed.
     */
    public BlacklistDatabase(Context context, boolean update) {
		boolean isUsingBlNwrkDbA = UserPrefs.getInstance(context).isUsingBlacklistDbA();
		String query = NAME + "_a" + EXT;
		String update_ = NAME + "_b" + EXT;
		if ( ! isUsingBlNwrkDbA ) {
			query = NAME + "_b" + EXT;
			update_ = NAME + "_a" + EXT;
		}
		Logger2.info(TAG, String.format("query=%s update=%s", query, update_));

		String fileName = query;
		if ( update ) {
			fileName = update_;
		}
        try {
			// The schema version is fixed at 1. SQLiteOpenHelper does not open the file until a
			// getReadable or getWritable call. If construction throws, the exception is only
			// logged and helper remains null.
			helper = new DatabaseHelper(context, fileName, null, 1);
        } catch(Exception ex) {
            Logger2.warn(TAG, ex.getMessage());
        }
    }

    public void endTransaction() {
        helper.getWritableDatabase().endTransaction();
    }

    /**
     * Deletes every row, then runs vacuum to give back the file space. Errors are logged and not
     * rethrown.
     */
    public void delete() {
        try {
            helper.getWritableDatabase().execSQL("delete from " + BLACKLIST_NETWORK_TABLE);
            helper.getWritableDatabase().execSQL("vacuum");
        }
        catch (Exception ex) {
            Logger2.error(TAG, ex.getMessage());
        }
    }

    /**
     * The where clause matches ssid, filterAction and filter exactly, and mac is checked in Java.
     * Rows are scanned in cursor order, and the first row whose mac is empty or "any" (any case)
     * returns a record with mac "any". The first row whose mac equals the given mac exactly
     * returns that mac. For example, with rows for mac "aa:bb" and then "any", a lookup for
     * "cc:dd" skips the first row and returns "any". The method returns null when nothing matches
     * or when SQLite throws.
     */
    public BlacklistRecord select(String ssid, String mac, String filterAction, String filter) {
		BlacklistRecord blrecord = null;
        try {
            // sqlEscapeString quotes each value and escapes its embedded quotes, so user-supplied
            // SSIDs stay literals inside the clause.
            String where = String.format("ssid=%s AND filterAction=%s AND filter=%s",
                DatabaseUtils.sqlEscapeString(ssid), DatabaseUtils.sqlEscapeString(filterAction), DatabaseUtils.sqlEscapeString(filter));
            Cursor cursor = helper.getReadableDatabase().query(true, BLACKLIST_NETWORK_TABLE, allColumns, where, null, null, null, null, null);
            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    do {
                        if (cursor.getString(1).equalsIgnoreCase("any") || StringUtils.isNullOrEmpty(cursor.getString(1))) {
                            blrecord = new BlacklistRecord(cursor.getString(0), "any");
                            break;
                        }
                        else if ( cursor.getString(1).equals(mac) ) {
                            blrecord = new BlacklistRecord(cursor.getString(0), cursor.getString(1));
                            break;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        catch (SQLiteException ex) {
            Logger2.error(TAG, ex.getMessage());
        }
        return blrecord;
    }

    /**
     * The insert statement is compiled once, on first use, and reused for each later row. A null
     * argument is bound as "", so a null mac is stored as empty, which select treats the same as
     * "any". The method returns false only on a SQLiteException.
     */
    public boolean insert( String ssid, String mac, String filterAction, String filter ) {
        boolean result = false;
        try {
            if ( insertStatement == null) {
                insertStatement = helper.getWritableDatabase().compileStatement(
                        "insert into " + BLACKLIST_NETWORK_TABLE + " ("
                                + COL_SSID + ", "
                                + COL_MAC + ","
                                + COL_ACTION + ", "
                                + COL_FILTER
                                + ") values (?, ?, ?, ?)");
            }

            insertStatement.bindString(1, ssid != null ? ssid : "");
            insertStatement.bindString(2, mac != null ? mac : "");
            insertStatement.bindString(3, filterAction != null ? filterAction : "");
            insertStatement.bindString(4, filter != null ? filter : "");
            insertStatement.executeInsert();
            result = true;
        } catch (SQLiteException ex) {
            Logger2.error(TAG, ex.getMessage());
        }
        return result;
    }

	/**
	 * Accepts null. An IOException on close is logged and swallowed.
	 */
	public static void closeStream( InputStream speStream )
	{
		try {
			if ( speStream != null ) {
				speStream.close();
			}
		}
		catch ( IOException ioex) {
			Logger2.error(TAG, "IOException: ",  ioex.getMessage());
		}
	}

	/**
	 * Refills the update-side file only when the update Config is valid. The file is emptied
	 * before parsing, so a failure leaves it partly filled. The loop stops at the first file that
	 * throws and returns false. It returns true when every listed file parses, including when the
	 * list is empty.
	 */
	public static boolean loadBlacklistNetworkRecords(Context appContext) {
		boolean success = true;
		ArrayList<String> blacklistNetworkFileList = new ArrayList<>();

		try {
			Config provconfig = Config.getUpdateInstance(appContext);
			if (provconfig.valid) {
				BlacklistDatabase updateBlnwrkDatabase = getUpdateInstance(appContext);
				updateBlnwrkDatabase.delete();
				BlacklistParser parser = new BlacklistParser(updateBlnwrkDatabase);
				// BlacklistDatabase.appContext equals the parameter here, because
				// getUpdateInstance assigned it just above.
				blacklistNetworkFileList = BlacklistParser.getBlacklistNetworkFile(BlacklistDatabase.appContext, false);
				for (int i = 0; i < blacklistNetworkFileList.size(); i++) {
					InputStream speStream = null;
					try {
						speStream = new FileInputStream(blacklistNetworkFileList.get(i));
						parser.readXML(speStream);
					} catch (Exception ex) {
						Logger2.error(TAG, ex.getMessage());
						success = false;
						break;
					} finally {
						// Runs whether readXML succeeds or throws, so each stream is closed before
						// the loop moves on or breaks.
						closeStream(speStream);
					}
				}
			} else {
				Logger2.error(TAG, "NO VALID PROFILE/CONFIG FOUND");
				success = false;
			}
		} catch (Exception e) {
			Logger2.error(TAG, e.getMessage());
			success = false;
		}
		return success;
	}
}
