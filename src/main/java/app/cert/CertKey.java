/*
 * Identifies a certificate by its issuer and subject names and turns that pair into one string and
 * back. Both constructors reject a missing part, so a newly built key never holds a null name.
 */
package app.cert;

import android.util.Log;

import app.util.AppHelpers;

import java.util.Scanner;

public class CertKey {
	
	public String issuedBy = null;
	public String issuedTo = null;
	
	/**
	 * Field-by-field equality; this overload is chosen at compile time for CertKey arguments, and
	 * equals(Object) forwards to it after an exact class check.
	 */
	public boolean equals (CertKey key) {
		
		if (key == null) {
			return false;
		}
		
		if (issuedBy.equals(key.issuedBy) && 
				issuedTo.equals(key.issuedTo)) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean equals (Object otherObj) {
		if (otherObj == null) {
			return false;
		} else if (this == otherObj) {
			return true;
		} else if (otherObj.getClass() != CertKey.class) {
			return false;
		} else {
			return this.equals((CertKey)otherObj);
		}
	}
	
	/**
	 * Hashes the joined pair, so equal keys always hash alike; "AB" with "C" and "A" with "BC"
	 * collide but stay unequal.
	 */
	public int hashCode () {
		StringBuilder str = new StringBuilder();
		str.append(issuedBy).append(issuedTo);
		return str.toString().hashCode();
	}
	
	private static final String CANONICAL_DELIM = "<__Sample_Cert_Key_Delimiter__>";
	
	/**
	 * Joins the names with the delimiter, e.g. "X" and "Y" become X, delimiter, Y, which the
	 * String constructor splits back into two fields.
	 */
	public String toCanonicalString () {
		
		StringBuilder str = new StringBuilder().append(issuedBy).append(CANONICAL_DELIM).append(issuedTo);
		
		return str.toString();
	}
	
	public CertKey (final String by, final String to) {
		
		if (by == null || to == null) {
			Debug("CertKey(by, to): Issued by/Issued to is null");
			throw new RuntimeException("CertKey(): Invalid args");
		}
		
		issuedBy = by;
		issuedTo = to;
	}
	
	/**
	 * Accepts exactly two tokens; zero, one, or three or more throw RuntimeException.
	 */
	public CertKey (String canonicalKey) {
		
		if (canonicalKey == null) {
			Debug("CertKey(canonical): String is null");
			throw new RuntimeException("CertKey(): Invalid args");
		}
		
		Debug("CertKey(canonical): Input: " + canonicalKey);
		
		Scanner scanner = new Scanner(canonicalKey).useDelimiter(CANONICAL_DELIM);
		
		if (scanner.hasNext()) {
			issuedBy = scanner.next();
		} else {
			Debug("CertKey(canonical): No Issued by");
			throw new RuntimeException("CertKey(): Invalid args");
		}
		
		if (scanner.hasNext()) {
			issuedTo = scanner.next();
		} else {
			Debug("CertKey(canonical): No Issued to");
			throw new RuntimeException("CertKey(): Invalid args");
		}
		
		if (scanner.hasNext()) {
			Debug("CertKey(canonical): Extra arguments");
			throw new RuntimeException("CertKey(): Invalid args");
		}
	}
	
	public String toString () {
		
		StringBuilder str = AppHelpers.wrapStringBuilder("Issued By: ");
		str.append(issuedBy).append("Issued To: ").append(issuedTo);
		
		return str.toString();
	}
	
	private static final String TAG = "OM.CertKey";

	
	private void Debug (String logString) {
		Log.d(TAG, logString);
	}
	
}
