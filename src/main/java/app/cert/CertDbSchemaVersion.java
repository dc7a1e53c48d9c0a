/*
 * Schema versions; each ordinal doubles as the SQLiteOpenHelper database version.
 */
package app.cert;

public enum CertDbSchemaVersion {
	
	VERSION_INVALID,
	VERSION_1;
}
