/*
 * Abstract stored certificate row; subclasses supply uname and certificate bytes and bind
 * themselves to the insert statement's placeholders.
 */
package app.cert;

import android.database.sqlite.SQLiteStatement;

public abstract class CertDbVersion {
	
	static final CertDbSchemaVersion VERSION = CertDbSchemaVersion.VERSION_INVALID;
	
	public abstract String getUname();
	public abstract byte[] getCert ();
	public abstract void bind (SQLiteStatement insertStmt);
	
	public CertDbVersion (@SuppressWarnings ("unused") CertDbSchemaVersion version) {
	}
	
}
