/*
 * Requests a ticket that tells the client where and how to upload a log file. sendTicketRequest
 * turns a TicketRequest into a JSON body with buildRequestJson, posts it through a new HttpSender
 * that wraps OMHttpClient, and parseResponse turns the reply into a TicketResponse. Status codes
 * 200, 201, 400, 401 and 404 have their body parsed. Any other code yields a response that carries
 * only that code, and a body that throws JSONException while parsing yields null. ConnectionInfo
 * and ActivationMetaDataInfo supply the flow-specific part of the body under "issue", and this
 * helper's Context supplies the app id for connection flows.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.google.gson.Gson;
import com.cytaren.proguard.NonObfuscateable;

import app.device.state.AppConstants;
import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import app.util.AppHelpers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketHelper {

	private static final String TAG = "SMC.TicketHelper";
	
	/**
	 * buildRequestJson reads this to get the app id. TicketRequest keeps its own context, which
	 * only its toString uses.
	 */
	public Context context = null;

	/**
	 * Owns one OMHttpClient that has this sender as its callback. httpInterfaceCallback is empty,
	 * so replies are read only through the isRetry branch of sendHttpRequest.
	 */
	private class HttpSender implements HttpInterfaceCallback {

		public OMHttpClient client = null;

		public HttpSender(String agent) {
			client = new OMHttpClient(this, agent);
		}

		public TicketResponse sendHttpRequest(String url, int priority, String postString, boolean isRetry) {

			// On the isRetry path, the status code and body are read back from this same client
			// after the call returns. sendTicketRequest builds a new sender for each request, so
			// these reads never see an earlier request's reply.
			client.sendHttpRequest(url, priority, postString, isRetry, 20);
			Logger2.info("sendHttpRequest return value=", true);

			if(isRetry) {
				// Synchronous http request
				int statusCode = client.getStatusCode();
				// parseResponse reads 201 as a ticket, 200 as a dncs value, and 400, 401 or 404 as
				// an error body. Any other code skips parsing: for example, 503 returns
				// createStatusResponse(503), with every other field left null or 0.
				if(statusCode == 200 || statusCode == 201 || statusCode == 400 || statusCode == 401 || statusCode == 404) {
					
					String responseData = client.getResponseData();
					TicketResponse response = null;
					try {
						response = parseResponse(responseData, statusCode);
						return response;
					} catch(JSONException e) {
						// A missing required key or malformed JSON ends here, so the caller gets
						// null and never a half-filled response.
						Logger2.error(TAG, e.getMessage());
						return null;
					}
				} else {
					return createStatusResponse(statusCode);
				}
			} 
			return null; // asynchronous call no response is returned
		}

		@Override
		public void httpInterfaceCallback(final RequestData result) {
		}
	}
	
	/**
	 * Synchronized on this TicketHelper, so concurrent calls on one instance send one at a time.
	 * Priority 1 and isRetry true select the branch of HttpSender.sendHttpRequest that returns a
	 * parsed or status-only TicketResponse, or null when the body cannot be parsed.
	 */
	public synchronized TicketResponse sendTicketRequest(TicketRequest ticketRequest, String url) {
		JSONObject requestJson = null;
		try {
			requestJson = buildRequestJson(ticketRequest);
			Logger2.info(TAG, "Send data to get ticket id : ", ticketRequest.toString());
		} catch (JSONException e) {
			Logger2.error(TAG, e.getMessage());
		} 

		// The header, content type and logging flags are set on the client before the send, so
		// they apply to this request.
		HttpSender sender = new HttpSender(AppConstants.appName);
		sender.client.requestHeaders.put("x-api-key", "YOUR_API_KEY");
		sender.client.contentType = "application/json";
		sender.client.logPostData = false;
		sender.client.logResponseData = false;

		return sender.sendHttpRequest(url, 1, requestJson.toString(), true);
	}

	/**
	 * buildRequestJson never writes ticketId, zipFileName, uploadAttempts, lastUploadAttempt or
	 * errorType into the body; these fields appear only in toString.
	 */
	public static class TicketRequest implements Comparable {
		public Context context;
		public long lastUploadAttempt;
		public int uploadAttempts = 0;
		public String ticketId;
		public String transactionId;
		public String zipFileName;
		public String ssid;
		public String bssid;
		/**
		 * This is the sort key for compareTo and is sent as the connection "timestamp". It is
		 * compared as plain text, so the order follows the lexical order of the string.
		 */
		public String createdAt;
		public String timeZone;
		public String nai;
		public String email;
		public int errorType;
		public String installId;
		public String platform;
		public String clientVersion;
		public String productName;
		public String version;
		public String companyId;
		public String profileId;
		public String dialerId;
		public String osVersion;
		/**
		 * Read only when flow is "connection"; if null, the connection block has no type, session
		 * or auth keys.
		 */
		public ConnectionInfo authInfo;
		/**
		 * Read only when flow is "activation"; if null, an empty activation object is sent.
		 */
		public ActivationMetaDataInfo activationInfo;
		public long logDumpSize;
		public String logDumpVersion;
		/**
		 * Matched against "connection" and "activation" ignoring case. Any other value, or an
		 * empty one, leaves "issue" holding only the flow key.
		 */
		public String flow;

		/**
		 * Both objects must be TicketRequest instances because of the cast, and both createdAt
		 * values must be non-null.
		 */
		@Override
		public int compareTo(Object o) {
			TicketRequest doc = (TicketRequest) o;
			return this.createdAt.compareTo(doc.createdAt);
		}

		public TicketRequest(Context context) {
			this.context = context;
		}

		/**
		 * Builds "name : value" after passing the value through StringUtils.null2Empty; for
		 * example, ("ssid", "Home") gives "ssid : Home".
		 */
		public final String formatField(String fieldName, String value) {
			value = StringUtils.null2Empty(value);
			return String.format("%s : %s", fieldName, value);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			// The line starts with the flow name, so a null flow prints as "null[".
			builder.append(flow).append("[");
			builder.append(formatField("transactionId", transactionId)).append(", ");
			builder.append(formatField("zipFileName", zipFileName)).append(", ");
			builder.append(formatField("ticketId", ticketId)).append(", ");
			builder.append(formatField("ssid", ssid)).append(", ");
			builder.append(formatField("bssid", bssid)).append(", ");
			builder.append(formatField("createdAt", createdAt)).append(", ");
			builder.append(formatField("timeZone", timeZone)).append(", ");
			builder.append(formatField("uploadAttempts", String.valueOf(uploadAttempts))).append(", ");
			builder.append(formatField("lastUploadAttempt", String.valueOf(lastUploadAttempt))).append(", ");
			// nai and email go through AppUtils helpers first and are not printed as given.
			builder.append(formatField("nai", AppUtils.obfuscateUsername(nai, 2, false, context))).append(", ");
			builder.append(formatField("email", AppUtils.getLogFilteredString(email, 2))).append(", ");
			builder.append(formatField("errorType", String.valueOf(errorType))).append(", ");
			// With no authInfo, the value printed is ", ". This last entry has no trailing
			// separator before the closing bracket.
			builder.append(formatField("authInfoList", authInfo != null ? authInfo.toJson().toString() : ", "));
			builder.append("]");
			return builder.toString();
		}

	}

	/**
	 * Gson writes and reads this class by reflection over its fields. buildRequestJson reparses
	 * the JSON text into the "activation" object.
	 */
	public static class ActivationMetaDataInfo implements NonObfuscateable {
		public ActivationMetaDataInfo(String first, String second, String third, String fourth, String fifth, String sixth) {
		}

		public static ActivationMetaDataInfo parseJson(String json) {
			// A null string gives a null result; a TicketRequest that holds null sends an empty
			// activation object.
			if (json == null) {
				return null;
			}
			return new Gson().fromJson(json, ActivationMetaDataInfo.class);
		}

		public String toJsonString() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * toJson mirrors the connection block in buildRequestJson, including the "Sessionid" key
	 * spelling. Keep the two in step.
	 */
	public static class ConnectionInfo {
		public String type;
		public String sessionId;
		/**
		 * Zero means unset: both toJson and buildRequestJson leave the key out when it is 0.
		 */
		public int connectionStatusCode;
		public String method;
		/**
		 * Starts empty, so both JSON builders can loop over it without a null check; an empty list
		 * leaves "auth" out.
		 */
		public List<AuthEntry> authEntries = new ArrayList<AuthEntry>();

		/**
		 * TicketRequest.toString uses this. A JSONException is logged and the object built so far
		 * is returned, so the result is never null. Each AuthEntry writes its status code even
		 * when it is 0, unlike the top-level code.
		 */
		public JSONObject toJson() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("type", type);
				jsonObject.put("Sessionid", sessionId);
				if(connectionStatusCode != 0) {
					jsonObject.put("connectionStatusCode", connectionStatusCode);
				}
				jsonObject.put("method", method);

				JSONObject jsonMeta = new JSONObject();
				JSONArray jsonArray = new JSONArray();
				for(AuthEntry authEntry : this.authEntries) {
					JSONObject json = new JSONObject();
					json.put("method", authEntry.method);
					json.put("connectionStatusCode",Integer.valueOf(authEntry.connectionStatusCode));
					json.put("sessionId", authEntry.sessionId);
					jsonArray.put(json);
				}
				if(jsonArray.length() > 0) {
					jsonMeta.put("types", jsonArray);
				}
				if(jsonMeta.length() > 0) {
					jsonObject.put("auth", jsonMeta);
				}
			} catch (JSONException e) {
				Logger2.error("JsonMetaInfo", e.getMessage());
			}
			return jsonObject;
		}

		public static class AuthEntry {
			public int connectionStatusCode;
			public String method;
			public String sessionId;
		}
	}

	/**
	 * Which fields are set depends on the status parseResponse saw: 201 fills the ticket and
	 * upload fields, 200 fills dncs, and error codes fill errorCode, message and timeStamp. Fields
	 * that are not filled stay null or 0.
	 */
	public static class TicketResponse {
		public int status;
		public String ticketId;
		public String logCollectorUrl;
		public long fileSize;
		public String scheme;
		public long expires;
		public String contentType;
		public String method;
		public String timeStamp;
		public String errorCode;
		public String message;
		/**
		 * Read from the "dncs" key of a 200 body; it stays 0 for every other reply.
		 */
		public long dncs;

		public final String formatField(String fieldName, String value) {
			value = StringUtils.null2Empty(value);
			return String.format("%s : %s", fieldName, value);
		}
		@Override
		public String toString() {
			StringBuilder builder = AppHelpers.wrapStringBuilder("Response[");
			builder.append(formatField("status", String.valueOf(status))).append(", ");
			builder.append(formatField("ticketId",StringUtils.null2Empty(ticketId))).append(", ");
			builder.append(formatField("logCollectorUrl", StringUtils.null2Empty(logCollectorUrl))).append(", ");
			builder.append(formatField("fileSize", String.valueOf(fileSize))).append(", ");
			builder.append(formatField("scheme", StringUtils.null2Empty(scheme))).append(", ");
			builder.append(formatField("expires", String.valueOf(expires))).append(", ");
			builder.append(formatField("contentType", StringUtils.null2Empty(contentType))).append(", ");
			builder.append(formatField("method", StringUtils.null2Empty(method))).append(", ");
			builder.append(formatField("timeStamp", StringUtils.null2Empty(timeStamp))).append(", ");
			builder.append(formatField("errorCode", StringUtils.null2Empty(errorCode))).append(", ");
			builder.append(formatField("message", StringUtils.null2Empty(message))).append(", ");
			builder.append(formatField("dncs", String.valueOf(dncs))).append("]");
			return builder.toString();
		}
	}

	/**
	 * Used for codes that sendHttpRequest does not parse; status is the only field set.
	 */
	public final TicketResponse createStatusResponse(int status) {
		TicketResponse response = new TicketResponse();
		response.status = status;
		return response;
	}

	/**
	 * A null body returns null whatever the status. Any required key missing from the body makes
	 * the org.json getters throw JSONException, which sendHttpRequest turns into a null result.
	 */
	public final TicketResponse parseResponse(String response, int status ) throws JSONException {
		TicketResponse ticketResponse = null;
		if (response != null) {
			JSONObject jObject = null;
			if (status == 201) {
				ticketResponse = new TicketResponse();
				jObject = new JSONObject(response);
				String ticketId = jObject.getString("ticketId");
				String timeStamp = jObject.getString("createdAt");
				ticketResponse.ticketId = ticketId;	
				ticketResponse.timeStamp = timeStamp;	

				// The upload details sit in the nested "fileUpload" object. Its "config" object
				// holds the HTTP method, and the "headers" object inside config holds the content
				// type.
				JSONObject fileUploadObj = jObject.getJSONObject("fileUpload");

				String scheme = fileUploadObj.getString("scheme");
				String logCollectorUrl = fileUploadObj.getString("url");
				long fileSize = fileUploadObj.getLong("maxFileSize");
				long expires = fileUploadObj.getLong("expires");
				ticketResponse.status = status;
				ticketResponse.scheme = scheme;
				ticketResponse.logCollectorUrl = logCollectorUrl;
				ticketResponse.fileSize = fileSize;
				ticketResponse.expires = expires;

				JSONObject configObject = fileUploadObj.getJSONObject("config");

				String method = configObject.getString("method");
				JSONObject headerObject = configObject.getJSONObject("headers");
				String contentType = headerObject.getString("content-type");
				ticketResponse.contentType = contentType;
				ticketResponse.method = method;

			} else if(status == 200) {
				ticketResponse = new TicketResponse();
				jObject = new JSONObject(response);
				long restoreTime = jObject.getLong("dncs");
				ticketResponse.dncs = restoreTime;
				ticketResponse.status = status;

			} else {
				// The statuses that reach this branch from sendHttpRequest are 400, 401 and 404,
				// and each is read as an error body.
				ticketResponse = new TicketResponse();
				jObject = new JSONObject(response);
				String errorCode = jObject.getString("errorCode");
				String message = jObject.getString("message");
				String timeStamp = jObject.getString("timestamp");
				String statusText = jObject.getString("status");

				ticketResponse.errorCode = errorCode;	
				ticketResponse.message = message;
				ticketResponse.timeStamp = timeStamp;
				// The status comes from the body's "status" text, not from the HTTP code passed
				// in; for example, {"status":"404",...} gives 404.
				ticketResponse.status = Integer.parseInt(statusText);
			}
		}

		return ticketResponse;
	}

	public TicketHelper(Context context) {
		this.context = context;
	}

	/**
	 * org.json removes a key whose value is null, so unset string fields are left out of the body
	 * instead of being sent as null. The body always holds "logDump" and "issue" objects, and
	 * "issue" gains "connection" or "activation" only for those flows.
	 */
	public final JSONObject buildRequestJson(TicketRequest ticketRequest) throws JSONException {
		JSONObject jObject = new JSONObject();
		jObject.put("installId", ticketRequest.installId);
		jObject.put("platform", ticketRequest.platform);
		jObject.put("clientVersion", ticketRequest.clientVersion);
		jObject.put("productName", ticketRequest.productName);
		jObject.put("version", ticketRequest.version);
		jObject.put("companyId", ticketRequest.companyId);
		jObject.put("profileId", ticketRequest.profileId);
		jObject.put("dialerId", ticketRequest.dialerId);
		jObject.put("osVersion", ticketRequest.osVersion);
		jObject.put("timezone", ticketRequest.timeZone);
		jObject.put("nai", ticketRequest.nai);
		jObject.put("email", ticketRequest.email);

		JSONObject logDump = new JSONObject();
		logDump.put("size", ticketRequest.logDumpSize);
		logDump.put("version", ticketRequest.logDumpVersion);
		jObject.put("logDump", logDump);

		JSONObject issue = new JSONObject();		
		issue.put("flow", ticketRequest.flow);	
		if(!StringUtils.isNullOrEmpty(ticketRequest.flow)) {
			if(ticketRequest.flow.equalsIgnoreCase("connection")) {
				JSONObject connection = new JSONObject();			
				// The app id comes from this TicketHelper's context, not from the request's
				// context.
				connection.put("appId", AppUtils.getAppId(context));
				connection.put("transactionId", ticketRequest.transactionId);
				connection.put("ssid", ticketRequest.ssid);
				connection.put("bssid", ticketRequest.bssid);
				connection.put("timestamp", ticketRequest.createdAt);
				if(ticketRequest.authInfo != null) {
					connection.put("type", ticketRequest.authInfo.type);	
					connection.put("Sessionid", ticketRequest.authInfo.sessionId);				
					// Same rule as toJson: a zero status code is left out.
					if(ticketRequest.authInfo.connectionStatusCode != 0) {
						connection.put("connectionStatusCode", ticketRequest.authInfo.connectionStatusCode);
					}
					connection.put("method", ticketRequest.authInfo.method);					
					// "auth" is added only for a non-empty list, as in toJson.
					if(ticketRequest.authInfo.authEntries.size() > 0) {							
						JSONArray authTypeArray = new JSONArray();
						for(ConnectionInfo.AuthEntry authEntry : ticketRequest.authInfo.authEntries) {
							JSONObject authType = new JSONObject();
							authType.put("method", authEntry.method);
							authType.put("connectionStatusCode",Integer.valueOf(authEntry.connectionStatusCode));
							authType.put("sessionId", authEntry.sessionId);
							authTypeArray.put(authType);
						}
						JSONObject auth = new JSONObject();
						auth.put("types", authTypeArray);
						connection.put("auth", auth);
					}						
				}
				issue.put("connection", connection);
				
			} else if(ticketRequest.flow.equalsIgnoreCase("activation")) {
				JSONObject activation;
				if (ticketRequest.activationInfo != null) {
					// Gson's JSON for activationInfo is reparsed into an org.json object so that
					// it can nest under "issue".
					activation = new JSONObject(ticketRequest.activationInfo.toJsonString());
				} else {
					activation = new JSONObject();
				}
				issue.put("activation", activation);
			}
		}

		jObject.put("issue", issue);

		return jObject;
	}

}
