/*
 * Same row layout as CertDatabase, but in its own table and database file. Constructing one passes
 * these values into the parent's static fields, so they replace the table, file and statements
 * used by every CertDatabase instance afterwards.
 */
package app.cert;

import android.content.Context;

public class CertRegistrationDb extends CertDatabase {

	public CertRegistrationDb(Context context, CertDbSchemaVersion version) {
		super(context, registrationTable, registrationDb, registrationSchema, version);
	}

	private static final String registrationTable = "om_registration_table";
	private static final String registrationDb = "cert_reg.db";
	
	public static String[][] registrationSchema = {
		{
			"create table " + registrationTable + 
				" (id integer primary key autoincrement, " + 
				"issued_by text, " +
				"issued_to text, " +
				"uname text, " +
				"cert blob)",
				"insert into " + registrationTable + 
					" (issued_by, issued_to, uname, cert) " +
					"values (?,?,?,?)",
				"id,issued_by,issued_to,uname,cert",
				"id=",
				"drop table " + registrationTable
		}
	};
	
}
