/*
 * Carries the result of an SPAP call: a numeric return code and four string results. The fields
 * can be filled directly or all at once through setReturnInfo, and read back through the getters.
 * spapRetCodeToString turns a return code into readable text. displayInfo prints every field to
 * standard output.
 */
package com.cytaren.iSEEL;

import com.cytaren.proguard.NonObfuscateable;

import app.util.AppHelpers;

public class IpSpapReturnInfo implements NonObfuscateable{
	
	/**
	 * A new instance starts at 0, the same value as SPAP_SUCCESS, until a caller sets it.
	 */
	public int retCode;
	public String eccString, decodedPassword, point, encryptedPoint;
	
	public static final int SPAP_SUCCESS = 0;
	public static final int SPAP_INVALID_ALGORITHM = 1;
	public static final int SPAP_SYSTEM_ERROR = 2;
	public static final int SPAP_INVALID_INPUT = 3;
	public static final int SPAP_INVALID_CHECKSUM = 4;
	
	
	/**
	 * Each of the five known codes maps to fixed text. Any other value, such as 7, falls to the
	 * default branch, which builds the text with AppHelpers.concatInt from the prefix and the
	 * number.
	 */
	public static String spapRetCodeToString(int retCode)
	{
		switch (retCode)
		{
		case SPAP_SUCCESS:
			return new String("Success");
		case SPAP_INVALID_ALGORITHM:
			return new String("Invalid Algorithm");
		case SPAP_SYSTEM_ERROR:
			return new String("General System Error");
		case SPAP_INVALID_INPUT:
			return new String("Invalid Input Parameter");
		case SPAP_INVALID_CHECKSUM:
			return new String("Checksums Do Not Match");
		default:
			return new String(AppHelpers.concatInt("Unknown return code ", retCode));
		}
	}
	
	/**
	 * Prints one tab-indented line per field. A string field that is still null is printed as
	 * "null".
	 */
	public void displayInfo()
	{
		System.out.println("IpSpapReturnInfo contents:");
		System.out.println(AppHelpers.wrapStringBuilder("\t retCode = ").append(retCode).toString());
		System.out.println(AppHelpers.wrapStringBuilder("\t eccString = ").append(eccString).toString());
		System.out.println(AppHelpers.wrapStringBuilder("\t decodedPassword = ").append(decodedPassword).toString());
		System.out.println(AppHelpers.wrapStringBuilder("\t point = ").append(point).toString());
		System.out.println(AppHelpers.wrapStringBuilder("\t encryptedPoint = ").append(encryptedPoint).toString());
	}
		
	/**
	 * @return the retCode
	 */
	public int getRetCode() {
		return retCode;
	}

	/**
	 * @return the eccString
	 */
	public String getEccString() {
		return eccString;
	}

	/**
	 * @return the decodedPassword
	 */
	public String getDecodedPassword() {
		return decodedPassword;
	}

	/**
	 * @return the point
	 */
	public String getPoint() {
		return point;
	}

	/**
	 * @return the encryptedPoint
	 */
	public String getEncryptedPoint() {
		return encryptedPoint;
	}

	/**
	 * This method used to set returnInfo objects
	 */
	public void setReturnInfo(int retCode, String eccString, String decodedPassword, String point, String encryptedPoint){

		// Replaces all five fields in one call. Values are stored exactly as passed, with no check
		// on the range of retCode.
		this.retCode = retCode;
		this.eccString = eccString;
		this.decodedPassword = decodedPassword;
		this.point = point;
		this.encryptedPoint = encryptedPoint;
	}
}
