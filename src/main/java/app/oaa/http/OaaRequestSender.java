/*
 * Posts a JSON body to the configured OAA URL and turns the HTTP result into a status and message
 * for the ResponseListener. The request fields are stored on the instance and overwritten by each
 * call, so they always describe the latest request. The listener is told only about 200, 500 and
 * -1 results; 401 and every other code is only logged, and the raw response is returned in every
 * case.
 */
package app.oaa.http;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sollevel.oaa.data.OAAResponse;

import logging.connection.ConnectionLogger;
import app.net.http.HeaderMap;
import app.net.http.HttpResponse2;
import app.net.http.OkHttpClientImpl;
import app.oaa.ResponseListener;

/**
 * This class is responsible for sending the HTTP POST request to the OAA and
 * receiving the responses which are in JSON format and parsing them.
 */

public class OaaRequestSender {

	public ResponseListener listener;
	public HeaderMap httpTransport;
	public String oaaUrl;
	public String sessionId;
	public String requestBody;
	public int requestCode;
	public int sequenceNumber;
	public int attemptCount;

	public OaaRequestSender(String oaaUrl,HeaderMap httpTransport,ResponseListener listener) {
		this.httpTransport = httpTransport;
		this.oaaUrl = oaaUrl;
		this.listener = listener;
	}
	
	public HttpResponse2 sendHttpRequestSync(String sessionId, String dialerId, String jsonBody, int requestCode, int sequenceNumber, int attemptCount,int timeout) {
		this.sessionId = sessionId;
		this.requestCode = requestCode;
		this.sequenceNumber = sequenceNumber;
		this.attemptCount = attemptCount;
		this.requestBody = jsonBody;

		// A new client is built on every call; the timeout comes from the caller and every other
		// option is fixed.
		OkHttpClientImpl httpClient = new OkHttpClientImpl(null, false, null, false, timeout, 20, false, false, false, null);
		HttpResponse2 response = httpClient.postSync(requestCode, dialerId, jsonBody, "application/json", oaaUrl, httpTransport);

		ConnectionLogger.info("SMC.OAA", "Response from HTTP", response.responseBody);
		String status = null;
		String message = null;
		
		int responseStatus = response.getResponseCode();
		// Only these three codes are parsed; an unparsable body leaves status and message null.
		if (responseStatus == 200 || responseStatus == -1 ||
			responseStatus == 500) {
			String jsonString =  response.responseBody;
			OAAResponse responseObj = null;
			try {
				responseObj = new Gson().fromJson(jsonString, OAAResponse.class);
			} catch (JsonParseException e) {
				ConnectionLogger.error("SMC.OAA","Unparsable response body",sessionId);
			}
			if (responseObj != null) {
				status = responseObj.getStatus();
				message = responseObj.getMessage();
			}
			
			// A server error or timeout overrides any parsed status but keeps the parsed message;
			// for example, -1 with a body that yields no object gives status oaaTimeout and
			// message null.
			if (responseStatus == 500) {
				ConnectionLogger.error("SMC.OAA","Server error",sessionId);
				status = "oaaUnknown";
			} 
			else if (responseStatus == -1) {
				ConnectionLogger.error("SMC.OAA","Timeout on session ID",sessionId);
				status = "oaaTimeout";
			}
			if (listener != null) {
				listener.onResponse(status,message,sessionId,requestBody, requestCode, sequenceNumber, attemptCount);
			}
		} 
		else if (responseStatus == 401) {
			ConnectionLogger.error("SMC.OAA","API key not available in the request");
		} 
		else {
			ConnectionLogger.error("SMC.OAA","Failed due to error:", response);
		}
		return response;
		
	}
}
