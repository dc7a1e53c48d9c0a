package app.oaa;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;

import app.connection.ConnectionManager;
import app.connection.CredentialInfo;
import app.config.Config;
import app.config.UserPrefs;
import app.demeter.DemeterManager;
import app.demeter.RecordUtils;
import app.demeter.TrafficCounters;
import app.device.state.AppConstants;
import app.device.state.NamedThread;
import app.device.state.StringUtils;
import app.net.http.HeaderMap;
import app.oaa.http.OaaRequestSender;
import app.oaa.session.SessionJsonStore;
import auth.AuthRecord;
import logging.connection.ConnectionLogger;
import wifi.network.WiFiNetwork;

import java.util.HashMap;

/**
 * Sends OAA auth requests (action 100), stores unanswered ones for later upload, and builds the
 * session stop records handed to the shared SessionStopAuthenticator.
 */
public class OpenAccessAuthenticator implements ResponseListener {
public final TrafficCounters wifiCounter;
public Context context;
	public final SessionStopAuthenticator sessionStopAuthenticator;
	public static OpenAccessAuthenticator instance;
	public OaaRequestSender sender;
	/**
	 * The retry value used for FailedSessionUploader resends; onResponse compares it with
	 * retryLimit to tell those resends apart from live requests.
	 */
	public int lastRetry = -1;
	
	/**
	 * Constructor. 
	 * 
	 * @param context 	The context descriptor of this object.
	 */
	public OpenAccessAuthenticator(Context context) {
		this.context = context;
		HeaderMap header = new HeaderMap();
		header.addHeader("authkey", "YOUR_AUTH_KEY");
		sender = new OaaRequestSender(AppConstants.appName, header, this);		
		// Traffic counter that recordSessionStart resets and collectSessionStopRecord reads.
		wifiCounter = DemeterManager.getInstance(this.context).trafficCounter;
					
		// Get new instance of sessionStopAuthenticator.
		if (SessionStopAuthenticator.instance == null)
			SessionStopAuthenticator.instance = new SessionStopAuthenticator(context);
		
		// Both authenticators share one SessionStopAuthenticator, so stop responses and stop
		// records are handled in one place.
		sessionStopAuthenticator = SessionStopAuthenticator.instance;
	}
	
	
	
	
	/**
	 * Get the password for the dynamic password authentication. 
	 * 
	 * @param authenticator    The authenticator whose context gives access to the settings
	 * @param sessionData      The stored data of the session
	 * @return the computed password 
	 */
	public static String computePassword(OpenAccessAuthenticator authenticator, SessionData sessionData) {
		UserPrefs userPrefs = UserPrefs.getInstance(authenticator.context);
		String secret = userPrefs.getAcaSecret();
		String authToken = userPrefs.getAcaUserAuthToken();		
		AcaDynamicPasswordJni.Platform platformCode = AcaDynamicPasswordJni.Platform.eANDROID;
		String deviceId = sessionData.getDialerId();		
		String subscriberType = null;
		String sessionId = sessionData.getSessionId();
		// The first two characters of the session id choose the password kind. An id of two
		// characters or fewer gets none and uses the dynamic password.
		if (sessionId != null && sessionId.length() > 2)
			subscriberType = sessionId.substring(0 /*start index*/, 2 /*end index*/);			
		String counter = sessionData.getDialerCounter();
		
		String result = "";
		if (UserPrefs.getInstance(authenticator.context).canDoDynamicPasswordAuth()) {				
			// For example, a session id starting with "1M" gets the one-time password.
			if (!StringUtils.isNullOrEmpty(subscriberType) && subscriberType.equals("1M")) { 
				// One-time password for sessions with the "1M" prefix.
				AcaDynamicPasswordJni dynPass = new AcaDynamicPasswordJni();
				result = dynPass.getOTPPassword(authToken, secret, 
						platformCode.code, counter, deviceId);
			} else {
				AcaDynamicPasswordJni dynPass = new AcaDynamicPasswordJni();
				result = dynPass.getDynamicPassword(authToken, secret, 
						platformCode.code, counter, deviceId);				
			}
		} else { // Non dynamic password authentication.
			result = UserPrefs.getInstance(authenticator.context).getPassword();
		}

		return result;
	}
	
	
	/**
	 * Generate a SessionStopRequest for a session with a recorded start time, keep it in SessionJsonStore,
	 * and send it unless sign is set.
	 * 
	 * @param wifi		WiFiNetwork object that represents the AP user connected. 
	 * @param sessionId	Session Id of the session that the user just ended. 
	 * @param sign 		When true, the stop record is only stored and not sent now.
	 */
	public void collectSessionStopRecord(WiFiNetwork wifi, String sessionId, boolean sign) {
			
		SessionJsonStore store = SessionJsonStore.getInstance();						
		long sessionStartTime = store.getStartTime(RecordUtils.getOaaSessionStart(context), sessionId);
		// A start time of -1 ends here without building or sending a stop record.
		if (sessionStartTime == -1)
			return;
		
		// Record SSID and BSSID value.
		String ssid = StringUtils.stringToUTF8Hex(wifi.ssid);
		// Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
		String bssid = wifi.bssid.replace(":", "");	

		//Get access type
		String accessType = wifi.getCurrentAuthRecord().accessType.toString();
				
		// Get UTC time stamp.
		long currentTimeMillis = System.currentTimeMillis();
        String timeStamp = StringUtils.getTimeSqlInUTC(currentTimeMillis);
        
		//Get roughly correct session Start time stamp
		sessionStartTime = store.getStartTime(RecordUtils.getOaaSessionStart(context), sessionId);
		//Remove the session start record
		RecordUtils.saveSessionStart(context, store.removeStartTime(RecordUtils.getOaaSessionStart(context), sessionId));
		
		// Turns the start time into the session length in seconds. A start of 1,000,000 ms and a
		// current time of 1,090,000 ms give 90. Zero or negative starts give 0.
		if (sessionStartTime > 0) {
			sessionStartTime = (currentTimeMillis - sessionStartTime) / 1000;
		} else {
			sessionStartTime = 0;
		}
		
        ConnectionManager conMgr = ConnectionManager.getInstance(context);
		CredentialInfo credentials = conMgr.getCredentials(wifi);
		String profileKey = conMgr.profileKey;
		String profileDomain = conMgr.profileDomain;
		String profileSuffix = conMgr.profileSuffix;
		HashMap<String, String> outputValues = new HashMap<String, String>();
		AuthRecord authRecord = wifi.getCurrentAuthRecord();
		// These settings are put on the auth record before getAuthCreds reads it.
		authRecord.setRequiresNAI(true);						
		authRecord.setNetworkUSIDEnabled(true);
		authRecord.setAuthMethod(Config.getInstance(context).getAuthFormat(""));
		conMgr.getAuthCreds(authRecord, sessionId, credentials, outputValues, profileKey, profileDomain, profileSuffix);
	    String naiValue = outputValues.get("NAI");

		//Get session data usage from Demeter
		long wifiSessionRx = wifiCounter.getWifiSessionRx();
		long wifiSessionTx = wifiCounter.getWifiSessionTx(); 
						
        // Prepare session stop parameter.
		SessionStopRequestParams params = new SessionStopRequestParams(
				sessionId, ssid, bssid, wifiSessionRx, wifiSessionTx, 
				sessionStartTime, accessType, timeStamp, naiValue); 
		
		ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", "Generated session stop parameters");
		ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", "Session stop parameters", params.getLogString()); 
		String jsonParams = new Gson().toJson(params);

		// Store the stop record, then send it now unless sign is set.
		ConnectionManager stopConMgr = ConnectionManager.getInstance(sessionStopAuthenticator.context);
		String oaaRecord = RecordUtils.getOaaRecord(sessionStopAuthenticator.context);
		// The stored copy is parsed back from the same JSON that is sent, so both hold the same
		// values.
		SessionStopRequestParams storedParams = new Gson().fromJson(jsonParams, SessionStopRequestParams.class);
		String newRecord = store.addSessionStopRequestParams(oaaRecord, sessionId, storedParams,
				stopConMgr.sessionManager.clientId, stopConMgr.sessionManager.encodedCounter);
		// A null record from the store skips saving; the send below still happens.
		if (newRecord != null) {
			if (RecordUtils.saveOaaRecord(sessionStopAuthenticator.context, newRecord)) {
				RecordUtils.runInBackground(sessionStopAuthenticator.context, newRecord);
				ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", "Added stop record in preference : " + sessionId);
			}
		}
		// Sent with retry values 0 and 0, so onResponse never resends a stop answered with
		// oaaUnknown.
		if (!sign && !store.hasSessionAuthRecord(RecordUtils.getOaaRecord(sessionStopAuthenticator.context), sessionId)) {
			String stringUrl = Config.getInstance(sessionStopAuthenticator.context).getOaaSessionStopURL();
			sessionStopAuthenticator.sender.sendHttpRequestSync(sessionId, stringUrl, jsonParams, 101, 0, 0, 20);
		}
	}

	
	/**
	 * Remove auth record in SessionJsonStore.
	 * @param sessionId		The sessionId paired to the auth record to be removed.
	 */
	public final void removeAuthRecord(String sessionId) {		
		SessionJsonStore store = SessionJsonStore.getInstance();
		String newRecord = store.removeAuthRequestParams(RecordUtils.getOaaRecord(context), sessionId);
		if (newRecord != null) {
			if (RecordUtils.saveOaaRecord(context, newRecord)) {
				ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", "Removed auth record in preference : " + sessionId);				
			} 
		}
		
	}
	
	/**
	 * Process the response came from the OAA sender.
	 * 
	 * @param status			Response status.
	 * @param cause 			A brief description of the cause.
	 * @param sessionId			The sessionId of the request from which this response came.
	 * @param jsonParams		The original request parameter in json format that we sent out
	 * @param action    		The action type pinged back from sender
	 * @param attempts 			Number of times already tried including this one.
	 * @param retryLimit 		The retry value the request was sent with
	 */
	@Override
	public void onResponse(String status, String cause, String sessionId, String jsonParams,
			int action, int attempts, int retryLimit) 
	{
		// Only auth responses (action 100) are handled here.
		if (action == 100) {
			final int POST_AUTH_REJECT = 0;
			final int POST_AUTH_ACCEPT = 1;
			final int POST_AUTH_NO_RESPONSE = 2;			
			final int POST_AUTH_UNKNOWN = 3;
			
			int responseCase = -1;
	        switch (status == null ? "" : status) {
	            case "accept":
	                responseCase = POST_AUTH_ACCEPT;
	                break;
	            case "reject":
	            	responseCase = POST_AUTH_REJECT;
	            	break;
	            case "oaaTimeout":	
	            	responseCase = POST_AUTH_NO_RESPONSE;
	            	break;
	            case "oaaUnknown":
	            	responseCase = POST_AUTH_UNKNOWN;
	            	break;
	            default:
	            	break;
	        }
			
	        switch (responseCase) {
				case POST_AUTH_ACCEPT:
					removeAuthRecord(sessionId);
					// Resends that carry lastRetry do not record a new start time or reset the
					// traffic counters.
					if (retryLimit != lastRetry)
						recordSessionStart(sessionId);
					break;
				case POST_AUTH_NO_RESPONSE:	
				case POST_AUTH_UNKNOWN:
					ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", cause);
					// A start time is recorded even without an answer, so a stop record can still
					// be built for this session.
					if (retryLimit != lastRetry)
						recordSessionStart(sessionId);
					AuthRequestParams authParams = 
						new Gson().fromJson(jsonParams, AuthRequestParams.class);
					//Empty the password from the jsonstore
					authParams.setPassword(null);
					ConnectionManager conMgr = ConnectionManager.getInstance(context);
					SessionJsonStore store = SessionJsonStore.getInstance();
					// The request is stored without its password; FailedSessionUploader computes
					// it again before resending.
					String newRecord = store.addAuthRequestParams(
							RecordUtils.getOaaRecord(context), 
							sessionId, authParams, conMgr.sessionManager.clientId, 
							conMgr.sessionManager.encodedCounter);
					if (newRecord != null) {
						if (RecordUtils.saveOaaRecord(context, newRecord)) {
							RecordUtils.runInBackground(context, newRecord);
							ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", "Added auth record in preference : " + sessionId);
						}								
					}
					
					break;
				case POST_AUTH_REJECT:
					// A rejected auth drops both the auth record and the stop record, so neither
					// is sent again.
					removeAuthRecord(sessionId);
					sessionStopAuthenticator.removeStopRecord(sessionId);
					break;
				default:					
	        }
		}
			
	}
	
	/**
	 * Send AuthRequest to the OAA server.
	 * 
	 * @param network			The WifiNetwork object which represents the AP we are connecting.
	 * @param sessionId			SessionId generated at this AP session.
	 */
	public void performAuthRequest(WiFiNetwork network, String sessionId) 
	{
		AuthRequestParams params = null;			
		// Record SSID and BSSID value.
		String ssid = StringUtils.stringToUTF8Hex(network.ssid);
		String bssid = network.bssid.replace(":", "");	
		
		String accessType = network.getCurrentAuthRecord().accessType.toString();
				
		// Get UTC time stamp.
		long currentTimeMillis = System.currentTimeMillis();
        String timeStamp = StringUtils.getTimeSqlInUTC(currentTimeMillis);
        
        ConnectionManager conMgr = ConnectionManager.getInstance(context);
		CredentialInfo credentials = conMgr.getCredentials(network);
		String profileKey = conMgr.profileKey;
		String profileDomain = conMgr.profileDomain;
		String profileSuffix = conMgr.profileSuffix;
		HashMap<String, String> outputValues = new HashMap<String, String>();
		AuthRecord authRecord = network.getCurrentAuthRecord();
		authRecord.setRequiresNAI(true);						
		authRecord.setNetworkUSIDEnabled(true);
		authRecord.setAuthMethod(Config.getInstance(context).getAuthFormat(""));
		conMgr.getAuthCreds(authRecord, sessionId, credentials, outputValues, profileKey, profileDomain, profileSuffix);
        String naiValue = outputValues.get("NAI");
			
		// Computed password for dynamic password auth, the stored one otherwise.
		String password = null;
		if (UserPrefs.getInstance(context).canDoDynamicPasswordAuth()) {
			password = outputValues.get("PASSWORD");
		} else {
			password = UserPrefs.getInstance(context).getPassword();
		}
		
		// Prepare authentication parameter.			
		params = new AuthRequestParams(sessionId, 
				ssid, bssid, accessType, timeStamp, naiValue, password);
		
		ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", "Generated auth parameter");
		ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", "Auth Request Params", params.getLogString());
		
		String jsonParams = new Gson().toJson(params);
		String stringUrl = Config.getInstance(context).getOaaAuthRequestURL();
		// Sent with attempts 0 and retry value 1. That value differs from lastRetry's initial -1,
		// so onResponse records the session start.
		sender.sendHttpRequestSync(sessionId, stringUrl, jsonParams, 100, 0, 1, 20);		
		
	}
		
	//Records the starttime per session 
	public final void recordSessionStart(String sessionId) {
		// Reset here so the stop record's rx and tx count from this start.
		wifiCounter.resetWiFiCounter();
		wifiCounter.updateWifiTrafficCounter();		
		long now = System.currentTimeMillis();
		SessionJsonStore store = SessionJsonStore.getInstance();						
		String newRecord = store.addStartTime(RecordUtils.getOaaSessionStart(context), sessionId, now);
		SharedPreferences.Editor editor = context.getSharedPreferences("oaa_pref", Context.MODE_PRIVATE).edit();
		editor.putString("oaa_session_start", newRecord);
		// apply() writes to disk asynchronously, but reads from the same preferences see the new
		// value at once.
		editor.apply();
	}
	
	
	/**
	 * Initialize an OpenAccessAuthenticator object if it has not been done
	 * 
	 * @param context 	The context descriptor for this object.
	 * @return 			current OpenAccessAuthenticator object
	 */
	public static synchronized OpenAccessAuthenticator getInstance(Context context) {
		// Synchronized, so concurrent first calls still create only one instance.
		if (instance == null)
			instance = new OpenAccessAuthenticator(context);

		return instance;
	}
	
	/*
	 * Send out pending session authentication and session stop records stored in preference
	 */
	public synchronized void uploadFailedSessionRecords() {
		// Each call starts a new thread. Synchronization covers only the start, so two uploads can
		// run at the same time.
		NamedThread authUploader =
			new NamedThread(new FailedSessionUploader(this));				
			authUploader.start();
	}
}
