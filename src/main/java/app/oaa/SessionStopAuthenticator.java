package app.oaa;

import android.content.Context;

import app.device.state.AppConstants;
import app.config.Config;
import app.demeter.RecordUtils;
import app.net.http.HeaderMap;
import app.oaa.http.OaaRequestSender;
import app.oaa.session.SessionJsonStore;
import logging.connection.ConnectionLogger;

/**
 * Handles session stop requests, sent with action 101, and drops or resends their stored record
 * depending on the server's answer.
 */
public class SessionStopAuthenticator implements ResponseListener {
public Context context;	
	
	public OaaRequestSender sender;	
	/**
	 * Shared instance that OpenAccessAuthenticator's constructor creates when it is still null.
	 */
	public static SessionStopAuthenticator instance;

	/**
	 * Constructor.
	 * 
	 * @param context 	The context descriptor of this object.
	 */
	public SessionStopAuthenticator(Context context) {
		this.context = context;				
		HeaderMap header = new HeaderMap();
		header.addHeader("authkey", "YOUR_AUTH_KEY");
		// Passing this as the listener routes every response of this sender to onResponse below.
		sender = new OaaRequestSender(AppConstants.appName, header, this);		
	}

	
	
	/**
	 * Remove stop record in SessionJsonStore.
	 * 
	 * @param sessionId		The sessionId paired to the stop record to be removed.
	 */
	public void removeStopRecord(String sessionId) {		
		SessionJsonStore store = SessionJsonStore.getInstance();
		// A null result from the store leaves the saved record as it was.
		String newRecord = store.removeSessionStopRequestParams(RecordUtils.getOaaRecord(context), sessionId);
		if (newRecord != null) {
			if (RecordUtils.saveOaaRecord(context, newRecord)) {
				ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", "Removed stop record in preference : " + sessionId);				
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
	 * @param retryLimit 		Number of times to retry this request on failure
	 */
	@Override
	public void onResponse(String status, String cause, String sessionId, String jsonParams,
			int action, int attempts, int retryLimit) 
	{
		// Only stop responses (action 101) are handled; any other action is ignored.
		if (action == 101) {
			final int POST_SESSION_STOP_ACCEPT = 0;
			final int POST_SESSION_STOP_REJECT = 1;
			final int POST_SESSION_STOP_UNKNOWN = 2;			
			final int POST_SESSION_STOP_TIMEOUT = 3;
			
			// Any status other than the four listed stays -1 and falls to the empty default, so
			// nothing happens.
			int responseCase = -1;
	        switch (status == null ? "" : status) {
	            case "accept":
	                responseCase = POST_SESSION_STOP_ACCEPT;
	                break;
	            case "reject":
	            	responseCase = POST_SESSION_STOP_REJECT;
	            	break;
	            case "oaaUnknown":	
	            	responseCase = POST_SESSION_STOP_UNKNOWN;
	            	break;
	            case "oaaTimeout":
	            	responseCase = POST_SESSION_STOP_TIMEOUT;
	            	break;
	            default:
	            	break;
	        }
			
	        switch (responseCase) {
				case POST_SESSION_STOP_ACCEPT:
				case POST_SESSION_STOP_REJECT:
					// Accept and reject both settle the stop, so its stored record is no longer
					// needed.
					removeStopRecord(sessionId);
					break;
				case POST_SESSION_STOP_UNKNOWN:
					ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", cause);					
					// Resends with attempts one higher until attempts reaches retryLimit. With
					// attempts 1 and limit 3, it resends with 2, then with 3, then stops.
					if (attempts < retryLimit) {
						sendStopRequest(jsonParams, sessionId, attempts + 1, retryLimit);
					}
					break;
				// A timeout keeps the stored record in place for a later upload.
				case POST_SESSION_STOP_TIMEOUT:
					//no-op
					break;
				default:					
	        }
		}		
	}
	
	
	/**
	 * Send SessionStop request immediately, unless an auth record is still pending for the session.
	 * 
	 * @param jsonParams 	The sessionStop request in JSON format.
	 * @param sessionId		The sessionId paired with the request.
	 * @param attempts		Number of times already tried, including this one.
	 * @param retryLimit	Number of times to retry this request on failure
	 */
	public void sendStopRequest(String jsonParams, String sessionId, int attempts, int retryLimit) {
		SessionJsonStore store = SessionJsonStore.getInstance();
		// While an auth record for the session is still stored, the stop is not sent and stays in
		// the store.
		if (!store.hasSessionAuthRecord(RecordUtils.getOaaRecord(context), sessionId)) {
			String stringUrl = Config.getInstance(context).getOaaSessionStopURL();
			// Action 101 routes the answer back to onResponse in this class.
			sender.sendHttpRequestSync(sessionId, stringUrl, jsonParams, 101, attempts, retryLimit, 20);		
		}
	}
}
