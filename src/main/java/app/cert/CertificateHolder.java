/*
 * Wraps a parsed X.509 certificate with its raw bytes, a short display prefix taken from the
 * issuer, and an optional user-given name. Each constructor parses through CertificateFactory,
 * keeps the bytes and derives prefix with setPrefix. Issuer and subject names feed CertKey for
 * lookup, while equals compares serial number and issuer. Parse and I/O failures are logged and
 * rethrown as RuntimeException.
 */
package app.cert;

import android.util.Log;

import app.device.state.Logger2;
import app.util.AppHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Scanner;

public class CertificateHolder {
	
	public X509Certificate certificate = null;
	public String uname = null;
	public String prefix = null;
	public byte [] certBytes = null;
	
	enum CertValidity {
		
		CERT_EXPIRED,
		CERT_VALID,
		CERT_NOT_YET_VALID
	}
	
	private static final String TAG = "OM.Certificate";
	public static void logDebug (String debugTag, String logString) {
		Logger2.debug(TAG, AppHelpers.concatStrings(debugTag, logString));
		
	}
	
	public static void logEntry (String debugTag) {
		Logger2.info(TAG, AppHelpers.concatStrings(debugTag, "Entry"));
		
	}
	
	public static void logExit (String debugTag) {
		Logger2.info(TAG, AppHelpers.concatStrings(debugTag, "Exit"));
	}
	
	public static void logExitMessage (String debugTag, String logString) {
		Logger2.info(TAG, AppHelpers.concatThreeStrings(debugTag, "Exit: ", logString));
	}
	
	public static void logError (String debugTag, String logString) {
		Logger2.error(TAG, AppHelpers.concatStrings(debugTag, logString));
	}
	
	public CertKey getCertKey () {
		// Issuer DN name becomes issuedBy and subject DN name becomes issuedTo.
		CertKey key = new CertKey(getIssuer(), certificate.getSubjectDN().getName());
		return key;
	}
	
	/**
	 * Gives the same result as getCertKey().equals(key) without building a key; throws
	 * RuntimeException if either name is null, as CertKey's constructor does.
	 */
	public boolean match (CertKey key) {
		
		if (key == null) {
			return false;
		}
		
		String issuedByNew = getIssuer();
		String issuedToNew = certificate.getSubjectDN().getName();
		
		if (issuedByNew == null || issuedToNew == null) {
			Log.d("OM.CertKey", "CertKey(by, to): Issued by/Issued to is null");
			throw new RuntimeException("CertKey(): Invalid args");
		}
		
		if (issuedByNew.equals(key.issuedBy) && 
				issuedToNew.equals(key.issuedTo)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * certBytes is set only after generateCertificate succeeds, and it refers to the caller's
	 * array itself rather than a copy.
	 */
	public CertificateHolder (byte [] certBytesTmp) {
		
		logEntry("Certificate(byte []): ");
		
		InputStream inStream = null;
		
		certificate = null;
		uname = null;
		prefix = null;
		certBytes = null;
		
		try {
			
			inStream = new ByteArrayInputStream(certBytesTmp);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			certificate = (X509Certificate) cf.generateCertificate(inStream);
			
			certBytes = certBytesTmp;
			
		} catch (CertificateException e) {
			logError("Certificate(byte []): ", "getInstance()/generateCertificate() failed");
			logError("Certificate(byte []): ", e.getMessage());
			e.printStackTrace();
			throw new RuntimeException ("TAG: getInstance()/generateCertificate() failed");
		} finally {
			closeStream(inStream);
			setPrefix();
			
			logExit("Certificate(byte []): ");
		}
	}
	
	/**
	 * Accepts only an existing, readable regular file whose name ends in .cer or .crt; the suffix
	 * check is case-sensitive, so "root.CER" returns false.
	 */
	private static boolean isCertificateValid (final File certFile) {
		
		logEntry("check(): ");
		
		if (certFile == null) {
			logExitMessage("check(): ", "File is null");
			return false;
		}
		
		if (!certFile.exists()) {
			logExitMessage("check(): ", "File doesn't exist");
			return false;
		}
		
		if (!certFile.isFile()) {
			logExitMessage("check(): ", "Not a file");
			return false;
		}
		
		if (!certFile.canRead()) {
			logExitMessage("check(): ", "File is not readable");
			return false;
		}
			
		if (certFile.getName().endsWith(".cer") || certFile.getName().endsWith(".crt")) {
			logExitMessage("check(): ", "File is OK");
			return true;
		}
		
		logExitMessage("check(): ", "File doesn't contain .cer/.crt extensions");
		
		return false;
	}
	
	/**
	 * Validates the file first, then opens it twice: the factory consumes one stream while the
	 * other fills certBytes with a single read sized by file.length().
	 */
	public CertificateHolder (File file) {
		
		logEntry("Certificate(): ");
		
		InputStream inStream = null;
		InputStream inStreamBytes = null;
		
		certificate = null;
		uname = null;
		prefix = null;
		certBytes = null;
		
		if (!isCertificateValid(file)) {
			logError("Certificate(): ", "File is invalid");
			throw new RuntimeException ("TAG: File is invalid");
		}
		
		try {
			
			inStream = new FileInputStream(file);
			
			// Second stream reads the raw bytes, the first one is consumed by the certificate factory
			inStreamBytes = new FileInputStream(file);
			int certBytesLen = (int) file.length();
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			certificate = (X509Certificate) cf.generateCertificate(inStream);
			
			certBytes = new byte [certBytesLen];
			int retVal = inStreamBytes.read(certBytes);
			
			logDebug("Certificate(): ", "Read: " + retVal + " bytes");
			setPrefix();
			
		} catch (FileNotFoundException e) {
			logError("Certificate(): ", "File not found: " + file.getName());
			logError("Certificate(): ", e.getMessage());
			e.printStackTrace();
			throw new RuntimeException ("TAG: File not found: " + file.getName());
		} catch (CertificateException e) {
			logError("Certificate(): ", 
												"getInstance()/generateCertificate() failed: " + file.getName());
			logError("Certificate(): ", e.getMessage());
			e.printStackTrace();
			throw new RuntimeException ("TAG: getInstance()/generateCertificate() failed: " + file.getName());
		} catch (IOException e) {
			logError("Certificate(): ", "File read failed: " + file.getName());
			logError("Certificate(): ", e.getMessage());
			e.printStackTrace();
			throw new RuntimeException ("TAG: File read failed: " + file.getName());
		} finally {
			closeStream(inStream);
			closeStream(inStreamBytes);
			logExit("Certificate(): ");
		}
	}
	
	public final String getIssuer () {
		return certificate.getIssuerDN().getName();
	}
	
	/**
	 * Logs rather than throws on a null stream or an IOException, so it can run inside finally
	 * blocks.
	 */
	public final void closeStream (InputStream stream) {
		
		if (stream == null) {
			logExitMessage("close(): ", "Input stream is null");
			return;
		}
		
		try {
			stream.close();
		} catch (IOException e) {
			logError("close(): ", "Unable to close InputStream");
			logError("close(): ", e.getMessage());
			e.printStackTrace();
		}
	}
	
	public final BigInteger getSerialNumber () {
		return certificate.getSerialNumber();
	}
	
	private final static String CN_STRING = "CN";
	private final static String OU_STRING = "OU";
	private final static String O_STRING = "O";
	
	/**
	 * Scans the issuer DN for CN, OU and O, prefers CN, then OU, then O, and falls back to the
	 * whole issuer name. Example: "CN=Root CA, OU=Unit" splits on commas into "CN=Root CA" and "
	 * OU=Unit"; CN yields "Root CA", which wins over "Unit".
	 */
	public final void setPrefix () {
		
		logEntry("setPrefix(): ");
		
		// Constructors set prefix to null before calling, so this early return never triggers
		// there.
		if (prefix != null && prefix.length() == 0) {
			logExitMessage("setPrefix(): ", "Prefix: "+ prefix);
			return;
		}
		
		String longName = new String(this.getIssuer());
		Scanner scanterm = new Scanner(longName).useDelimiter(",");

		String CN = null;
		String unit = null;
		String org = null;
		
		while(scanterm.hasNext()){

			String lToken = scanterm.next();
			logDebug ("setPrefix(): ", "Element: " + lToken);

			Scanner scanterm2 = new Scanner(lToken).useDelimiter("=");

			while (scanterm2.hasNext()){
				// Spaces are removed from the attribute name only, so " OU" matches OU while
				// values keep their inner spaces.
				String inner = (scanterm2.next()).replaceAll(" ", "");
				logDebug ("setPrefix(): ", "Attribute: " + inner);

				// attributeMatches needs exact equality, so "OU" does not match O and "CN" does
				// not match C.
				if (attributeMatches(CN_STRING, inner)){
					CN = scanterm2.next();
					logDebug ("setPrefix(): ", "Found CN= "+ CN);
					// Ends this token's inner loop; later tokens are still scanned, but CN already
					// has first choice.
					break;
				} else if (attributeMatches(OU_STRING, inner)){
					unit = scanterm2.next();
					logDebug ("setPrefix(): ", AppHelpers.concatToBuilder("Found OU= ",
																		unit).toString());
				} else if (attributeMatches(O_STRING, inner)){
					org = scanterm2.next();
					logDebug ("setPrefix(): ", AppHelpers.concatToBuilder("Found O= ",
							org).toString());
				} else if (scanterm2.hasNext()) {
					logDebug ("setPrefix(): ", 
									AppHelpers.wrapStringBuilder("Skipping ").append(scanterm2.next()).toString());
				}
			}

			scanterm2.close();
		}
		
		scanterm.close();
		
		if (CN != null) {
			prefix = CN;
		} else if (unit != null) {
			prefix = unit;
		} else if (org != null) {
			prefix = org;
		} else {
			prefix = getIssuer ();
		}
		
		if (prefix.length() > 64) {
			logDebug ("setPrefix(): ", "Abbreviating prefix to 64 characters");
			prefix = prefix.substring(0, 63);
		}
		
		logDebug ("setPrefix(): ", AppHelpers.wrapStringBuilder("Prefix: "). append(prefix).toString());
		logExit("setPrefix(): ");
	}
	
	/**
	 * Equal length plus a region match over that whole length amounts to exact, case-sensitive
	 * equality.
	 */
	public final boolean attributeMatches (String matcher, String matchee) {
		
		int matcherLen = matcher.length();
		int matcheeLen = matchee.length();
		
		if (matcherLen != matcheeLen) {
			return false;
		} else {
			return matcher.regionMatches(0, matchee, 0, matcher.length());
		}
	}
	
	/**
	 * Two holders are equal when serial numbers and issuer names both match; the log prints
	 * serials in hex, e.g. 255 as ff. This overloads rather than overrides Object.equals.
	 */
	public boolean equals (CertificateHolder certObj) {
		
		if (certObj == null) {
			return false;
		}
		
		boolean snMatch = false;
		boolean issuerMatch = false;
		
		snMatch = (this.getSerialNumber().compareTo(certObj.getSerialNumber()) == 0);
		
		issuerMatch = this.getIssuer().equals(certObj.getIssuer());
		
		StringBuilder str = AppHelpers.wrapStringBuilder("Comparing certificate serial nums, certificate#1 serial num: ");
		str.append(this.getSerialNumber().toString(16)).
						append(", certificate#2 serial num: ").
						append(certObj.getSerialNumber().toString(16)).append(" res = ").append(snMatch);
		
		Logger2.info(TAG, str.toString());
		
		if (snMatch && issuerMatch) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Start of validity as epoch milliseconds, taken from notBefore.
	 */
	public long getValidFromLong () {
		return (certificate.getNotBefore().getTime());
	}
	
	/**
	 * Set-once: returns false and keeps the old value if uname is already set; dots become spaces,
	 * e.g. "a.b.c" becomes "a b c".
	 */
	public boolean setUname (final String name) {
		
		if (uname != null) {
			return false;
		} else {
			String tmp = name.replace(".", " ");
			uname = tmp;
			logDebug ("setUname(): ", AppHelpers.wrapStringBuilder("Setting Uname: ").append(uname).toString());
			return true;
		}
	}
	
	/**
	 * The certificate's own text form, followed by a uname line when one is set.
	 */
	public String toString () {
		
		StringBuilder certString = new StringBuilder(certificate.toString());
		
		if (uname != null) {
			certString.append("\nUname: ").append(uname).append("\n");
		}
		
		return certString.toString();
	}
}
