/*
 * Stores certificate rows in an SQLite table through an SQLiteOpenHelper and reads them back as
 * CertDbVersion objects. Table name, database file name, schema version and the statement table
 * are static, so every instance, subclasses included, shares them. getExecString picks a statement
 * by schema row and slot: the helper creates the table from slot 0, insert compiles slot 1 once
 * and binds each row into it, and query selects the columns listed in slot 2. insert and query are
 * synchronized on the instance, and each closes its transaction or cursor in a finally block.
 */
package app.cert;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.device.state.Logger2;
import app.util.AppHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class CertDatabase {
	
	public static String tableName = "om_cert_table";	
	public static String dbName = "cert.db";
	public static CertDbSchemaVersion schema = CertDbSchemaVersion.VERSION_INVALID;
	
	public static String getExecString (CertDatabase db, int statement) {
		return db.getExecString(statement);
	}
	
	/**
	 * One row of five statements per supported schema: slot 0 creates the table, 1 inserts with
	 * four placeholders, 2 is the comma-separated column list for queries, 3 an id filter fragment
	 * and 4 drops the table. The strings are joined once at class initialisation, so they embed
	 * the table name current at that moment.
	 */
	public static String[][] schemaStatements = {
		{
			"create table " + tableName + 
				" (id integer primary key autoincrement, " + 
				"issued_by text, " +
				"issued_to text, " +
				"uname text, " +
				"cert blob)",
				"insert into " + tableName + 
					" (issued_by, issued_to, uname, cert) " +
					"values (?,?,?,?)",
				"id,issued_by,issued_to,uname,cert",
				"id=",
				"drop table " + tableName
		}
	};
	
	/**
	 * Creates the table the first time the database file is opened; its version number comes from
	 * the schema enum ordinal.
	 */
	private class CertOpenHelper extends SQLiteOpenHelper {

		public CertOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			Entry("OpenHelper.onCreate(): ");

			// A failed create is logged and not rethrown, so the helper still completes the open.
			try {
				String execString = getExecString(CertDatabase.this, 0);

				db.execSQL(execString);
			} catch (SQLiteException e) {
				Error ("OpenHelper.onCreate(): ", e.getMessage());
				e.printStackTrace();
				Error ("OpenHelper.onCreate(): ", "SQLite Exception");
			} finally {
				Exit ("OpenHelper.onCreate(): ");
			}
		}

		/**
		 * Only logs the two version numbers; no table change is made on upgrade.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Entry("OpenHelper.onUpgrade(): ", 
					String.format("Entry: from %d to %d", oldVersion, newVersion));
			Exit ("OpenHelper.onUpgrade(): ");
		}
	}


	public CertOpenHelper helper = null;
	public Context context = null;

	public CertDatabase(Context context, CertDbSchemaVersion version) {

		Entry("CertificateDb(): ");

		this.context = context;
		schema = version;
		// The ordinal is the helper's database version, so VERSION_1 opens as version 1;
		// SQLiteOpenHelper rejects version 0, which VERSION_INVALID would give.
		helper = new CertOpenHelper(this.context, dbName, null, version.ordinal());

		Exit ("CertificateDb(): ");
	}

	public CertDatabase(Context context, String table, String db, 
			String[][] statements, CertDbSchemaVersion version) {

		Entry("CertificateDb(): ");

		this.context = context;
		// These assignments replace the static values for every CertDatabase, not only this
		// instance.
		tableName = table;
		dbName = db;
		schemaStatements = statements;
		schema = version;		
		helper = new CertOpenHelper(this.context, dbName, null, version.ordinal());

		Exit ("CertificateDb(): ");
	}

	private static final String TAG = "OM.CertificateDb";

	public static void Debug (String debugTag, String logString) {
		Logger2.debug(TAG, AppHelpers.concatStrings(debugTag, logString));
	}
	
	public static void Entry (String logString) {
		Logger2.debug(TAG, AppHelpers.concatStrings(logString, "Entry"));
	}
	
	public static void Entry (String debugTag,String logString) {
		Logger2.debug(TAG, AppHelpers.concatThreeStrings(debugTag, "Entry: ", logString));
	}
	
	public static void Exit (String logString) {
		Logger2.debug(TAG, AppHelpers.concatStrings(logString, "Exit"));
	}
	
	public static void Exit (String debugTag, String logString) {
		Logger2.debug(TAG, AppHelpers.concatThreeStrings(debugTag, "Exit: ", logString));
	}
	
	public static void Error (String debugTag, String logString) {
		Logger2.error(TAG, AppHelpers.concatStrings(debugTag, logString));
	}

	/**
	 * Looks up one statement for the current static schema, e.g. VERSION_1 with index 1 gives the
	 * insert. Throws RuntimeException when the schema has no row or the index is outside 0 to 4.
	 */
	public final String getExecString(int index) {
		
		int execStringIndex = getExecStringIndex (schema);
		Entry("getDbExecStr(): ");
		Debug("getDbExecStr(): ", "Type: " + index);
		Debug("getDbExecStr(): ", "Index: " + execStringIndex);
		if (execStringIndex < 0) {
			Exit ("getDbExecStr(): ", "Index is invalid");
			throw new RuntimeException ("Index is invalid");
		}
		
		if (index < 0 || index > 4) {
			Exit ("getDbExecStr(): ", "Type is invalid");
			throw new RuntimeException ("Type is invalid");
		}
		
		String ret = schemaStatements[execStringIndex][index];
		Exit ("getDbExecStr(): ", "Exec String: " + ret);
		
		return ret;
	}

	/**
	 * Decides from the static schema field, not the argument: ordinal 1 maps to row 0, every other
	 * ordinal to -1.
	 */
	private static int getExecStringIndex (CertDbSchemaVersion version) {
		int index = CertDatabase.schema.ordinal();
		int actualIndex = -1;
	
		switch (index) {

		// V1 is 1 because zeroth entry is invalid
		case 1:
			Debug ("getSchemaIdx: ", "Version 1 schema");
			actualIndex = 0;
			break;
		default:
			Debug ("getSchemaIdx: ", "Invalid schema version");
			actualIndex = -1;
		}

		return actualIndex;
	}

	/**
	 * Splits a comma list into column names, e.g. "id,issued_by,uname" gives three entries and an
	 * empty string gives an empty array; spaces around commas are kept in the names.
	 */
	public final String[] getColumns(String queryStr) {

		String splitTokens = ",";
		List<String> columns = new ArrayList<String>();
		Scanner scanner = new Scanner(queryStr).useDelimiter(splitTokens);

		Entry ("getColumns(): ");

		while (scanner.hasNext()) {
			columns.add(scanner.next());
		}

		scanner.close();
		String [] names = new String[columns.size()];

		for (int i = 0; i < columns.size(); i++) {

			names[i] = columns.get(i);
			Debug ("getColumns(): ", 
								AppHelpers.wrapStringBuilder("Adding column: ").append(names[i]).toString());
		}

		Exit ("getColumns(): ");
		return names;
	}

	/**
	 * Begin, mark successful and end are used in that order on the writable database the helper
	 * returns; ending without marking success rolls back.
	 */
	public final void beginDbTransaction() {
		Entry ("beginDbTransaction(): ");
		helper.getWritableDatabase().beginTransaction();
		Exit ("beginDbTransaction(): ");
	}

	public final void endDbTransaction() {
		Entry ("endDbTransaction(): ");
		helper.getWritableDatabase().endTransaction();
		Exit ("endDbTransaction(): ");
	}

	public final void successfulDbTransaction() {
		Entry ("successfulDbTransaction(): ");
		helper.getWritableDatabase().setTransactionSuccessful();
		Exit ("successfulDbTransaction(): ");
	}

	/**
	 * Compiled by the first insert from statement 1 and reused by every later insert on this
	 * instance.
	 */
	public SQLiteStatement insertStatement = null;

	/**
	 * Inserts one row in its own transaction. It returns false on a negative row id or on any
	 * runtime exception. The finally block then ends the transaction, if one was begun, without
	 * success marked, which rolls it back.
	 */
	public synchronized boolean insert (CertDbVersion version) {
		
		Entry("insert(): ");
		Debug ("insert(): ", version.toString());
		
		boolean retval = false;
		boolean begun = false;
		try {
			
			if (insertStatement == null) {

				Debug ("insert(): ", "Getting writable db");
				
				String execString = getExecString(1);

				insertStatement = helper.getWritableDatabase().compileStatement(execString);
			}

			// The transaction starts only after the statement is ready, and begun tells the
			// finally block whether there is one to end.
			beginDbTransaction();
			begun = true;
			version.bind(insertStatement);
			long val = insertStatement.executeInsert();

			if (val < 0) {
				retval = false;
				Exit ("insert(): ", "Insertion failed");
				return retval;
			} else {
				retval = true;
				successfulDbTransaction();
			}
		} catch (SQLiteException e) {

			Error ("insert(): ", e.getMessage());
			e.printStackTrace();
			retval = false;
			Error ("insert(): ", "SQLite Exception");
			return retval;
		} catch (RuntimeException e) {

			Error ("insert(): ", e.getMessage());
			e.printStackTrace();
			retval = false;
			Error ("insert(): ", "Runtime exception");
			return retval;
		} finally {

			if (begun) {
				endDbTransaction();
			}
		}
		
		Exit ("insert(): ");
		return retval;
	}

	/**
	 * Runs a DISTINCT query for rows whose issued_by is non-null, since NULL LIKE '%' is not true,
	 * and builds one row object per cursor row for the static schema. On SQLiteException the
	 * partial list is cleared and returned empty; the RuntimeException for a null factory result
	 * reaches the caller after the cursor closes.
	 */
	public synchronized CertDbVersionList query () {

		CertDbVersionList list = new CertDbVersionList();
		Cursor result = null;
		Entry ("query(): ");

		try {
			
			String columnsToRet = getExecString(2);
			result = helper.getReadableDatabase().query(true, 
					tableName, getColumns(columnsToRet), "issued_by like '%'", null, 
					null, null, null, null);

			while(result.moveToNext()){

				// Cursor indices 0 to 4 follow statement 2's order: id, issued_by, issued_to,
				// uname, cert.
				CertDbVersion lTS = CertDbVersionFactory.create(CertDatabase.schema, result.getLong(0),
						result.getString(1), result.getString(2),
						result.getString(3), result.getBlob(4));

				if (lTS == null) {
					throw new RuntimeException("query(): Failed to generate Cert DB, version: " + CertDatabase.schema);
				}

				Debug ("query(): ", "Adding: " + lTS.toString());
				list.add(lTS);
			}
			
		} catch (SQLiteException e) {

			Error ("query(): ", e.getMessage());
			e.printStackTrace();
			list.clear();
			Exit ("query(): ", "SQLite Exception");
			return list;
		} 
		finally {
			if (result != null){
				Debug ("query(): ", "Closing cursor");
				result.close();
			}
		}

		Exit ("query(): ");
		return list;
	}
}
