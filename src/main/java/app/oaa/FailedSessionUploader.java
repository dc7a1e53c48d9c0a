/*
 * Resends the authentication and session-stop requests still stored for pending sessions, on a
 * background thread. run walks the pending session ids from the session JSON store. It stops the
 * whole pass as soon as the connection manager is uninitialized or WiFi drops. For each session it
 * rebuilds the password and posts the stored auth request synchronously. The stored stop request
 * is sent only when that auth call returns "accept" or no auth request is stored. Any exception
 * ends the pass and is only logged.
 */
package app.oaa;

import com.google.gson.Gson;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.OAAResponse;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;

import app.connection.ConnectionManager;
import app.config.Config;
import app.demeter.RecordUtils;
import app.net.http.HttpResponse2;
import app.oaa.session.SessionJsonStore;
import logging.connection.ConnectionLogger;

import java.util.Iterator;

public class FailedSessionUploader implements Runnable {
	/**
	 * Supplies the context, the HTTP sender, lastRetry and the session stop authenticator used for
	 * every resend.
	 */
	public final OpenAccessAuthenticator authenticator;
	
	/**
	 * Constructor for the uploader task.
	 * 
	 * @param authenticator		the authenticator whose pending records are uploaded
	 */
	public FailedSessionUploader(OpenAccessAuthenticator authenticator) {
		this.authenticator = authenticator;
	}
	
		@Override
		public void run() {
			Iterator<String> sessionItr;
			try {
				SessionJsonStore store = SessionJsonStore.getInstance();
				sessionItr = store.getPendingSessionIds(RecordUtils.getOaaRecord(authenticator.context));
				// A null iterator means no pending record exists, so there is nothing to upload.
				if (sessionItr == null) {
					return;
				} else {
					ConnectionManager conMgr = ConnectionManager.getInstance(authenticator.context);
					while (sessionItr.hasNext()) {
						String response = null;
						String sessionId = sessionItr.next();
						SessionData sessionData = SessionJsonStore.getInstance().getSessionData(RecordUtils.getOaaRecord(authenticator.context), sessionId);
						// Checked before each session, so a WiFi loss midway leaves the remaining
						// sessions unsent in this pass.
						if (!conMgr.initialized || !conMgr.isWifiConnected()) {
							//if wifi becomes no longer available, stop the upload
							ConnectionLogger.error("SMC.OAA.OpenAccessAuthenticator", "WiFi is not available canceling the upload");
							return;
						}
						if (sessionData != null) {
							AuthRequestParams authParams = sessionData.getAuthRequestParams();
							if (authParams != null)	{
								//compute the credentials
								String password = OpenAccessAuthenticator.computePassword(authenticator, sessionData);
								authParams.setPassword(password);	
								ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", "Call failed auth request", sessionId);							
								ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", "Auth Request Params", authParams.getLogString());
								String jsonParams = new Gson().toJson(authParams);
								// Both retry values are lastRetry, so onResponse sees retryLimit
								// equal to lastRetry and skips recording a new session start for a
								// resend.
								int retryCount = authenticator.lastRetry;
								final int retryLen = authenticator.lastRetry;
								String stringUrl = Config.getInstance(authenticator.context).getOaaAuthRequestURL();
								HttpResponse2 result = authenticator.sender.sendHttpRequestSync(sessionId, stringUrl, jsonParams, 100, retryCount, retryLen, 20);
								// A null result or any code other than 200 becomes "oaaFailure",
								// which is not "accept", so that session's stop request is
								// skipped.
								if (result != null && result.getResponseCode() == 200) {
									Gson gson = new Gson(); 
									OAAResponse oaaResponse = gson.fromJson(result.responseBody, OAAResponse.class);
									response = oaaResponse.getStatus();
								} else
									response = "oaaFailure";
							}
							// response stays null only when no auth request was stored, and in
							// that case the stop request is sent directly.
							if (response != null && !response.contentEquals("accept"))
								continue;
							SessionStopRequestParams sessionStopParams = sessionData.getSessionStopRequestParams();
							if (sessionStopParams != null) {
								ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", "Call failed session stop request", sessionId);
								ConnectionLogger.info("SMC.OAA.OpenAccessAuthenticator", "Session stop parameters", sessionStopParams.getLogString());
								String jsonParams = new Gson().toJson(sessionStopParams);
								int retryCount = authenticator.lastRetry;
								final int retryLen = authenticator.lastRetry;			
								authenticator.sessionStopAuthenticator.sendStopRequest(jsonParams, sessionId, retryCount, retryLen);
							}
						}
					}
				}
			} catch (Exception e) {
				ConnectionLogger.error("SMC.OAA.OpenAccessAuthenticator", "Failed to upload session : " + e.getMessage());
			}
		}
	}
