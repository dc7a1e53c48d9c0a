package com.cytaren.themis.dns;

import android.content.Context;
import android.os.Environment;

import com.cytaren.proguard.NonObfuscateable;

import themis.EcdhCrypto;
import app.device.state.Logger2;
import app.util.AppHelpers;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Java side of the Themis native library. The nested classes are passed to native calls, so their
 * field names form part of that interface.
 */
public class JniHelper implements NonObfuscateable {

	/** TAG Constant for logging */
	private static final String TAG = "OM.JniHelper";

	/** Flag to indicate if library for THEMIS has loaded  */
	public static boolean libraryLoaded = false;

	/**
	 * Ends with "/" so OM_DIR can append a subdirectory name directly.
	 */
	public static final String SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	public static final String OM_DIR = AppHelpers.appendTwoStrings(new StringBuilder(), SDCARD_DIR, "OM/");

	static {
		// A failed load still lets the class initialize. Each Jni* wrapper checks libraryLoaded
		// and then either returns THEMIS_API_RET_UNKNOWN or only logs.
		try {
			System.loadLibrary("Themis");
			libraryLoaded = true;
			Logger2.i(TAG, "Themis library loaded successfully");

		} catch (UnsatisfiedLinkError e) {
			Logger2.e(TAG, "Unable to load Themis library. - Themis will not be supported");
			libraryLoaded = false;
		}
	}

	public static class ThemisMessageHeader implements  NonObfuscateable {
		public String UUID = "";
		public String encryptionKey = "";
		public String iv = "";
	}

	public static class PreparedQuery implements NonObfuscateable {
		public String query;
	}

	public static class LocationInfo implements NonObfuscateable{
		public double Latitude;
		public double Longitude;
	}

	public static class AccessPoint implements NonObfuscateable {
		public String SSID;
		public String SSIDHex;
		public int bssidCount;
		public boolean isOpen;
		public ArrayList<BSSID> bssidList;
		public void setBssidList(ArrayList<BSSID> list) {
			// bssidCount is taken once, here. Later changes to the list are not counted, and a
			// null list throws NullPointerException.
			bssidList = list;
			bssidCount = bssidList.size();
		}

		/**
		 * Set SSID - also sets SSIDHex.
		 * @param ssid
		 */
		public void setSSID(String ssid) {
			SSID = ssid;
			// Hex of the SSID's UTF-8 bytes, so a non-ASCII character adds more than two hex
			// digits. A null ssid throws.
			SSIDHex = EcdhCrypto.toHex(SSID.getBytes(Charset.forName("UTF-8")));
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();

			result.append('{');
			result.append(AppHelpers.wrapStringBuilder(" SSID = ").append(SSID).toString());
			// isOpen is shown as 1 or 0.
			result.append(", se = " + (isOpen? 1: 0));
			result.append(", BSSIDs = " + SSID);
			result.append('[');
			// Every entry is followed by a comma, the last one included.
			for (BSSID b: bssidList) {
				result.append(b.value);
				result.append(',');
			}
			result.append(']');
			result.append('}');

			return result.toString();
		}
	}

	public static class BSSID implements NonObfuscateable {
		public String value;
		public BSSID(String theValue) {
			// Stored without colons, e.g. "00:1A:2B" becomes "001A2B". Null becomes an empty
			// string.
			value = stripBssid(theValue);
		}

		/**
		 * Only ':' is dropped. Any other separator, such as '-', is kept.
		 */
		public String stripBssid(String theValue) {
			String result = "";
			if (theValue== null) {
				return result;
			}
			for (int i = 0; i < theValue.length(); i++) {
				if (theValue.charAt(i) != ':') {
					result = AppHelpers.wrapStringBuilder(result).append(theValue.charAt(i)).toString();
				}
			}
			return result;
		}
	}

	public static class CellularNetwork implements NonObfuscateable {
		public final int mobileCountryCode;
		public final String mobileNetworkCode;
		public final int locationAreaCode;
		public final int cellularId;
		public final int baseStationId;
		public final int networkId;
		public final int systemId;

		public CellularNetwork(int mcc, int mnc, int lac, int cid, int bid, int nid, int sid) {
			mobileCountryCode = mcc;

			// An mnc of 0 becomes an empty string. Other values are padded to at least two digits,
			// e.g. 5 gives "05" and 410 gives "410".
			if (mnc != 0) {
				mobileNetworkCode = String.format("%02d", mnc);
			}
			else {
				mobileNetworkCode = "";
			}

			locationAreaCode = lac;
			cellularId = cid;
			baseStationId = bid;
			networkId = nid;
			systemId = sid;
		}

		@Override
		public String toString() {
			String result = "";
			String mcc = "";
			String mnc = "";
			String lac = "";
			String cid = "";
			String bid = "";
			String nid = "";
			String sid = "";

			mcc = AppHelpers.wrapStringBuilder("mcc=").append(mobileCountryCode).toString();
			mnc = ":mnc=" + mobileNetworkCode;
			lac = ":lac=" + locationAreaCode;
			cid = ":cid=" + cellularId;
			sid = ":sid=" + systemId;
			nid = ":nid=" + networkId;
			bid = ":bid=" + baseStationId;

			// Field order is mcc, mnc, lac, cid, sid, nid, bid, which differs from the
			// constructor's argument order.
			result = "{" + mcc + mnc + lac + cid + sid + nid + bid + "}";
			return result;
		}
	}

	/**
	 * This class holds ResponseAction type as JSON data.
	 *
	 */
	public static class ThemisResponseMsgAction implements NonObfuscateable{
		public String mResponseData; //JSON format
		public int mResponseAction;	// Response action code returned from native Themis code

		/**
		 * Linear search by code. Any code missing from the enum maps to THEMIS_UNKNOWN.
		 */
		public JniHelper.ThemisResponseAction getAction() {

			for(JniHelper.ThemisResponseAction responseAction : JniHelper.ThemisResponseAction.values())
			{
				if(mResponseAction == responseAction.code)
					return responseAction;

			}
			return JniHelper.ThemisResponseAction.THEMIS_UNKNOWN;
		}

		@Override
		public String toString() {
			String result = String.format("Action = %s, JsonData = %s", getAction().toString(), mResponseData);
			return result;
		}
	};

	/**
	 * Logs go to the app-private "LOG" directory, with a trailing "/". Returns the native result,
	 * or THEMIS_API_RET_UNKNOWN without the library.
	 */
	private int setLogConfgParams(Context context)
	{
		int result = 0;
		if(libraryLoaded) {
			String logDir = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
			logDir = AppHelpers.concatStrings(logDir, "/");

			result = SetThemisLogConfig(logDir, Logger2.logLevel);
		}else{
			result = THEMIS_API_RET_UNKNOWN;
			Logger2.e(TAG, "ThemisLib library not loaded.setLogConfig Failed.");
		}
		return result;
	}

	/**
	 * Flag to track if the native log configuration has already been set.
	 */
	public static boolean logConfigSet = false;

	public JniHelper(Context context)
	{
		/** 
		 * Sets the native log configuration only once per process:
		 *  <br> If logConfigSet is false it sets the log configs by invoking setLogConfgParams method and then logConfigSet is set to true. 
		 *  <br> Otherwise it skips the initialization and logs a message.
		 */

		// Only if the log config is not set yet
		if(!logConfigSet)
		{
			synchronized (JniHelper.class)
			{
				if(!logConfigSet)
				{

					// Initialize the native log configuration
					setLogConfgParams(context);

					// Set even when setLogConfgParams failed or the library is missing, so
					// configuration is tried only once per process.
					logConfigSet = true;
					Logger2.i(TAG,"setLogConfig called IsLogConfigSet = true");
				}
				else
				{
					Logger2.v(TAG,"setLogConfig is already called");
				}
			}
		}
	}

	/**
	 * Returns a THEMIS_API_RET_* code. Native code fills header and msgBody, which stay untouched
	 * when the library is missing.
	 */
	public int JniCreateThemisMsgAPQuery(
			ThemisMessageHeader header, // Output Msg header
			int msgPriority,// Priority
			String UUID, // UUID
			String appBundleVersionID,	// App bundle version ID
			int accessPointCount, // number of valid access points.
			JniHelper.AccessPoint [] apList,											
			int cellularCount, // number of valid cellular networks.
			JniHelper.CellularNetwork [] cellularList,											
			JniHelper.LocationInfo _PIN_client_latlong,											
			String unused,
			JniHelper.PreparedQuery msgBody // Output Msg body
			){

		// This method should only call into native code if Themis lib is loaded successfully.
		if(libraryLoaded)
			return CreateThemisMsgAPQuery(header, // Output Msg header
			msgPriority,// Priority
			UUID, // UUID
			appBundleVersionID,	// App bundle version ID
			accessPointCount, // number of valid access points.
			apList,											
			cellularCount, // number of valid cellular networks.
			cellularList,											
			_PIN_client_latlong,											
			unused,
			msgBody // Output Msg body
			);
		else
		{
			Logger2.e(TAG,"ThemisLib library not loaded.CreateThemisMsgAPQuery Failed.");
			return THEMIS_API_RET_UNKNOWN;
		}
	}


	/**
	 * Returns a THEMIS_API_RET_* code. msgBody_OUT is filled only when the native call runs.
	 */
	public int JniCreateThemisMsgKeyExchange(
			ThemisMessageHeader msgHeader_IN, String clientPublicKey_RawBinaryData_HexFormat, String sha256_KeyValidator, String PinAgentServerPublicKeyFingerPrint, String clientAppID,
			JniHelper.PreparedQuery msgBody_OUT
			){
		// This method should only call into native code if Themis lib is loaded successfully.
		if(libraryLoaded)
			return CreateThemisMsgKeyExchange(
			msgHeader_IN, clientPublicKey_RawBinaryData_HexFormat, sha256_KeyValidator, PinAgentServerPublicKeyFingerPrint, clientAppID,msgBody_OUT);
		else
		{
			Logger2.e(TAG,"ThemisLib library not loaded.CreateThemisMsgKeyExchange Failed.");
			return THEMIS_API_RET_UNKNOWN;
		}
	}

	/**
	 * No return value. The outcome appears only in response_OUT, which stays unchanged when the
	 * library is missing.
	 */
	public void JniProcessThemisMsgAPQueryResponse(
			ThemisMessageHeader msgHeader_IN, int hashID_IN, int scheduleID_IN, String decryptedResponseQuery_IN,
			JniHelper.ThemisResponseMsgAction response_OUT
			){
		// This method should only call into native code if Themis lib is loaded successfully.
		if(libraryLoaded)
			ProcessThemisMsgAPQueryResponse(msgHeader_IN, hashID_IN,
				scheduleID_IN, decryptedResponseQuery_IN, response_OUT);
		else
			Logger2.e(TAG,"ThemisLib library not loaded.ProcessThemisMsgAPQueryResponse Failed.");
	}

	/**
	 * As above, the outcome appears only in response_OUT.
	 */
	public void JniProcessThemisMsgKeyExchangeResponse(
			ThemisMessageHeader msgHeader_IN, String decryptedResponseQuery_IN,
			JniHelper.ThemisResponseMsgAction response_OUT
			){
		// This method should only call into native code if Themis lib is loaded successfully.
		if(libraryLoaded)
		ProcessThemisMsgKeyExchangeResponse(msgHeader_IN, decryptedResponseQuery_IN, response_OUT);
		else
			Logger2.e(TAG,"ThemisLib library not loaded.ProcessThemisMsgKeyExchangeResponse Failed.");
	}


	/**
	 * This method used to set log configurations  
	 * 
	 * @param logDir
	 * @param logLevel
	 */
	private native int SetThemisLogConfig(String logDir, int logLevel);



	private native int CreateThemisMsgAPQuery(
			ThemisMessageHeader header, // Output Msg header
			int msgPriority,// Priority
			String UUID, // UUID
			String appBundleVersionID,	// App bundle version ID
			int accessPointCount, // number of valid access points.
			JniHelper.AccessPoint [] apList,											
			int cellularCount, // number of valid cellular networks.
			JniHelper.CellularNetwork [] cellularList,											
			JniHelper.LocationInfo _PIN_client_latlong,											
			String unused,
			JniHelper.PreparedQuery msgBody // Output Msg body
			);

	private native int CreateThemisMsgKeyExchange(
			ThemisMessageHeader header, String b64clientPublicKey, 
			String appBundleVersionID, String useless2, String hexClientId,
			JniHelper.PreparedQuery query);

	private native void ProcessThemisMsgAPQueryResponse(ThemisMessageHeader header, int useless, int scheduleId, String encryptedResponse, ThemisResponseMsgAction response);


	private native void ProcessThemisMsgKeyExchangeResponse(ThemisMessageHeader header, String encryptedResponse, ThemisResponseMsgAction response);


	public static final int THEMIS_API_RET_SUCCESS = 0;
	public static final int THEMIS_API_RET_ERROR_INVALID_INPUT = 1;
	public static final int THEMIS_API_RET_TOO_LARGE_INPUT = 2;
	/**
	 * The wrappers also return this when the library is not loaded, so it does not by itself show
	 * that native code ran.
	 */
	public static final int THEMIS_API_RET_UNKNOWN = 3;

	/**
	 * Matched against mResponseAction. THEMIS_UNKNOWN is the fallback for codes not listed here.
	 */
	public enum ThemisResponseAction {
		//	Code to indicate that the response does not have valid actions
		    THEMIS_INVALID_RESPONSE_MSG (-3),
		//	Code to use if the actual action received was some action type that wasn't known
		    THEMIS_UNKNOWN (-2),
		/** Code use for error cases*/
			THEMIS_FAILURE (-1),
		/** Success code.*/
			THEMIS_SUCCESS (0),
			THEMIS_MISC_FAILURE (1),
			THEMIS_BAD_PACKET(10),
			THEMIS_BAD_CRYPTO(11);

		/**
		 * Keep codes unique, since getAction returns the first match.
		 */
		public int code;
		
		ThemisResponseAction(int code) {
			this.code = code;
		}

	}
	
    
}
