/*
 * Holds one row of the version 1 schema, built either for insertion or from a query cursor, and
 * binds it into the four-placeholder insert statement.
 */
package app.cert;

import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.device.state.StringUtils;
import app.util.AppHelpers;

public class CertDbVersion1 extends CertDbVersion {

	public static final CertDbSchemaVersion VERSION = CertDbSchemaVersion.VERSION_1;
	public String issuedBy = null;
	public String issuedTo = null;
	public long rowId = -1;
	public String uname = null;
	public byte [] cert = null;
	
	@Override
	public String getUname () {
		Debug("getUname()");
		return uname;
	}
	
	@Override
	public byte [] getCert () {
		Debug("getCert()");
		return cert;
	}
	
	public CertDbVersion1 (CertDbSchemaVersion version, final long newRowId, final String by, final String to, 
			final String unm, final byte [] crt) {
		super(version);
		Debug("CertDbVersion_1()");
		rowId = newRowId;
		issuedBy = by;
		issuedTo = to;
		uname = unm;
		cert = crt;
	}
	
	/**
	 * Binds in the insert's column order: issued_by, issued_to, uname, cert. String fields pass
	 * through StringUtils.null2Empty before binding; rowId is never bound because the table
	 * assigns id itself.
	 */
	public void bind (SQLiteStatement insertStmt) {
		Debug ("bind()");
		Debug ("getIssuedBy()");
		insertStmt.bindString(1, StringUtils.null2Empty(issuedBy));
		Debug ("getIssuedTo()");
		insertStmt.bindString(2, StringUtils.null2Empty(issuedTo));
		insertStmt.bindString(3, StringUtils.null2Empty(getUname()));
		insertStmt.bindBlob(4, this.getCert());
	}

	private static void Debug (String logString) {
		Log.d(TAG, logString);
	}
	
	private static final String TAG = "OM.CertDbVersion_1";
	
	/**
	 * Leaves out the certificate bytes; VERSION prints as VERSION_1.
	 */
	public String toString () {
		return AppHelpers.wrapStringBuilder("Row: ").append(rowId).
																append(" Issued By: ").
																append(issuedBy).
																append(" Issued To: ").
																append(issuedTo).
																append(" Uname: ").append(uname).append(" Version: ").append(VERSION).toString();
	}
}
