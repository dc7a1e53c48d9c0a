/*
 * Reads and edits a JSON object that maps each session id to a record built from SessionData,
 * holding auth request and session stop parameters; it is passed in and returned as a string,
 * which callers keep and save. Usernames are hex-encoded on the way in and decoded in
 * getSessionData. The add methods create a record on first use and afterward replace only their
 * own part. The remove methods drop one part and delete the whole record once the other part is
 * gone, and checkRecordSizeAndUpdate caps the count by evicting the oldest record. The start time
 * methods instead store a plain number under a session id.
 */
package app.oaa.session;

import android.util.Log;

import com.google.gson.Gson;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;

import app.device.state.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to add/remove Auth session metrics into json object and get the json object.
 */

public class SessionJsonStore{

	/* single instance */
	public static SessionJsonStore instance = null;

	/**
	 * Synchronized lazy singleton; the store holds no state besides the instance, so every method
	 * works only on the string passed to it.
	 */
	public static synchronized SessionJsonStore getInstance() {

		if (instance == null) {
			instance = new SessionJsonStore();
		}
		return instance;
	}

	/**
	 * This helper method creates a JSON Object from a String; a null or empty string gives an empty object.
	 * @throws org.json.JSONException
	 */
	public final JSONObject toJsonObject(String storedSessionsString) throws org.json.JSONException {
		JSONObject sessionsJson = null;

		if (storedSessionsString == null || storedSessionsString.isEmpty()) {
			sessionsJson = new JSONObject();
		} else {
			sessionsJson = new JSONObject(storedSessionsString);
		}
		return sessionsJson;
	}

	public String addAuthRequestParams(String sessionJson,String sessionId,AuthRequestParams oaaRequestParams,String dialerId,String dialerCounter){

		Gson gson = null;
		try{
			// This changes the caller's object, which keeps the hex username afterward; passing
			// the same object again encodes it a second time.
			oaaRequestParams.setUsername(StringUtils.asciiToHex(oaaRequestParams.getUsername()));
			gson = new Gson();

			// create json obj if not already created
			JSONObject rootJsonObj = toJsonObject(sessionJson);

			// An existing record gets only its authrequestparams replaced, and dialerId and
			// dialerCounter are ignored; if the id holds a start time number instead,
			// getJSONObject throws and null is returned.
			if(rootJsonObj.has(sessionId)){
				// check if key already exist.
				JSONObject sessionObj = rootJsonObj.getJSONObject(sessionId);

				JSONObject jsonObj = new JSONObject(gson.toJson(oaaRequestParams));
				sessionObj.put("authrequestparams",jsonObj);
			}else{
				SessionData sessionData = new SessionData();
				sessionData.setSessionId(sessionId);
				sessionData.setDialerId(dialerId);
				sessionData.setDialerCounter(dialerCounter);
				// checkRecordSizeAndUpdate compares this creation time to find the oldest record.
				sessionData.setTimeCreatedInMs(System.currentTimeMillis());
				sessionData.setAuthRequestParams(oaaRequestParams);

				JSONObject jsonObj = new JSONObject(gson.toJson(sessionData));
				rootJsonObj.put(sessionId,jsonObj);
			}

			// Null means the input could not be parsed or the id held a non-object, and the caller
			// then has no updated string.
			return rootJsonObj.toString();
		}catch(JSONException e){
			Log.e("SMC.OAAJsonParser", new StringBuilder(64).
					append("Failed to add Auth Request Params : ").
					append(e.getMessage()).toString());
		}
		return null;
	}

	public String addSessionStopRequestParams(String sessionJson,String sessionId, SessionStopRequestParams oaaRequestParams,String dialerId,String dialerCounter){
		Gson gson = null;
		try{
			// The caller's object is hex-encoded in place here too, as in addAuthRequestParams.
			oaaRequestParams.setUsername(StringUtils.asciiToHex(oaaRequestParams.getUsername()));
			gson = new Gson();

			// create json obj if not already created
			JSONObject rootJsonObj = toJsonObject(sessionJson);

			// Mirrors addAuthRequestParams but writes sessionstoprequestparams; an existing record
			// keeps its auth part.
			if(rootJsonObj.has(sessionId)){
				// check if key already exist.
				JSONObject sessionObj = rootJsonObj.getJSONObject(sessionId);
				JSONObject jsonObj = new JSONObject(gson.toJson(oaaRequestParams));
				sessionObj.put("sessionstoprequestparams",jsonObj);
			}else{
				SessionData sessionData = new SessionData();
				sessionData.setSessionId(sessionId);
				sessionData.setDialerId(dialerId);
				sessionData.setDialerCounter(dialerCounter);
				sessionData.setTimeCreatedInMs(System.currentTimeMillis());
				sessionData.setSessionStopRequestParams(oaaRequestParams);

				JSONObject jsonObj = new JSONObject(gson.toJson(sessionData));
				rootJsonObj.put(sessionId,jsonObj);
			}
			return rootJsonObj.toString();
		}catch(JSONException e){
			Log.e("SMC.OAAJsonParser", new StringBuilder(64).
					append("Failed to add Session Stop Request Params : ").
					append(e.getMessage()).toString());
		}
		return null;
	}

	/**
	 * Stores a plain number under the session id, not a record object, and overwrites any existing
	 * value. A null or empty string starts a new object, as in toJsonObject.
	 */
	public String addStartTime(String sessionJson,String sessionId,long startTimeInMs){
		try{

			JSONObject rootJsonObj = toJsonObject(sessionJson);

			rootJsonObj.put(sessionId,startTimeInMs);

			return rootJsonObj.toString();

		}catch (Exception e){
			Log.e("SMC.OAAJsonParser", new StringBuilder(64).
					append("Failed to add start time : ").
					append(e.getMessage()).toString());
		}
		// On failure the input string comes back unchanged, unlike the add params methods, which
		// return null.
		return sessionJson;
	}

	public String checkRecordSizeAndUpdate(String sessionJson){
		try{
			// Parses directly instead of through toJsonObject, so empty or malformed input lands
			// in the catch and returns null.
			JSONObject rootJsonObj = new JSONObject(sessionJson);

			// Only one record is removed per call; for example 53 records become 52, so several
			// calls are needed to get back to 50.
			if(rootJsonObj.length() > 50){
				// find the session that was created earliest
				long earliestSession = System.currentTimeMillis();
				String earliestSessionId = null;

				Iterator<String> iterator = rootJsonObj.keys();
				while (iterator.hasNext()){
					String sessionId = iterator.next();
					JSONObject object = rootJsonObj.getJSONObject(sessionId);
					if(object.has("timecreatedinms")){
						long timeCreated = object.getLong("timecreatedinms");
						if(timeCreated < earliestSession){
							earliestSession = timeCreated;
							earliestSessionId = sessionId;
						}
					}
				}

				// Null when no record had a usable time; then nothing is removed and null is
				// returned, the same as for 50 or fewer records.
				if(earliestSessionId != null){
					rootJsonObj.remove(earliestSessionId);
					Log.i("SMC.OAAJsonParser","Removed old session from preference : " + earliestSessionId);
					return rootJsonObj.toString();
				}
			}
		}catch (Exception e){
			Log.e("SMC.OAAJsonParser", new StringBuilder(64).
					append("Failed to remove old session from json : ").
					append(e.getMessage()).toString());
		}
		return null;
	}

	public Iterator<String> getPendingSessionIds(String sessionJson){
		Iterator<String> iterator = null;
		try {
			JSONObject rootJsonObj = toJsonObject(sessionJson);
			// The iterator walks a freshly parsed object; a null or empty string gives an iterator
			// with no ids, and a parse failure gives null.
			iterator = rootJsonObj.keys();
		} catch (JSONException e) {
			Log.e("SMC.OAAJsonParser", new StringBuilder(64).
					append("Failed to get session ids : ").
					append(e.getMessage()).toString());
		}
		return iterator;
	}

	public SessionData getSessionData(String sessionJson,String sessionId){
		SessionData sessionData = null;
		try{
			JSONObject rootJsonObj = toJsonObject(sessionJson);

			if(rootJsonObj.has(sessionId)){
				// check if key already exist.
				JSONObject sessionObj = rootJsonObj.getJSONObject(sessionId);
				// Usernames are stored as hex, so each part that is present is decoded back; null
				// is returned when the id is absent or anything fails.
				sessionData = new Gson().fromJson(sessionObj.toString(), SessionData.class);
				if(sessionData.getAuthRequestParams() != null){
					String userNameString = sessionData.getAuthRequestParams().getUsername();
					userNameString = StringUtils.hexToAscii(userNameString);
					sessionData.getAuthRequestParams().setUsername(userNameString);
				}
				if(sessionData.getSessionStopRequestParams() != null){
					String userNameString = sessionData.getSessionStopRequestParams().getUsername();
					userNameString = StringUtils.hexToAscii(userNameString);
					sessionData.getSessionStopRequestParams().setUsername(userNameString);
				}

			}
		}catch (Exception e){
			Log.e("SMC.OAAJsonParser", new StringBuilder(64).
					append("Failed to get session data : ").
					append(e.getMessage()).toString());
		}
		return sessionData;
	}

	public long getStartTime(String sessionJson,String sessionId){
		try{
			// Parses directly, so empty input fails; a missing id, a failure, or a record object
			// under the id (getLong throws) all give -1.
			JSONObject rootJsonObj = new JSONObject(sessionJson);
			if(rootJsonObj.has(sessionId)){
				return rootJsonObj.getLong(sessionId);
			}
		}catch (Exception e){
			Log.e("SMC.OAAJsonParser", new StringBuilder(64).
					append("Failed to get start time : ").
					append(e.getMessage()).toString());
			e.printStackTrace();
		}
		return -1L;
	}

	public boolean hasSessionAuthRecord(String sessionJson,String sessionId){
		try{
			JSONObject rootJsonObj = toJsonObject(sessionJson);
			if(rootJsonObj.has(sessionId)){
				// check if key already exist.
				JSONObject sessionObj = rootJsonObj.getJSONObject(sessionId);

				// True only when the record object has an auth part, whatever its stop part holds.
				if(sessionObj.has("authrequestparams")){
					return true;
				}
			}
		}catch (Exception e){
			Log.e("SMC.OAAJsonParser", new StringBuilder(64).
					append("Failed check session record : ").
					append(e.getMessage()).toString());
		}
		return false;
	}
	public String removeAuthRequestParams(String sessionJson,String sessionId){
		try{
			JSONObject rootJsonObj = toJsonObject(sessionJson);
			
			if(rootJsonObj.has(sessionId)){
				// check if key already exist.
				JSONObject sessionObj = rootJsonObj.getJSONObject(sessionId);

				// The record stays while its stop part remains; otherwise the whole record is
				// deleted, even if it had no auth part.
				if(sessionObj.has("sessionstoprequestparams")){
					sessionObj.remove("authrequestparams");

				}else{
					rootJsonObj.remove(sessionId);
				}

				// A string is returned only when the id exists; a missing id or a parse failure
				// gives null, so null does not mean the input was unchanged.
				return rootJsonObj.toString();
			}
		}catch (JSONException e){
			Log.e("SMC.OAAJsonParser", new StringBuilder(64).
					append("Failed to remove Auth Request Params : ").
					append(e.getMessage()).toString());
		}
		return null;
	}
	public String removeSessionStopRequestParams(String sessionJson,String sessionId){
		try{
			JSONObject rootJsonObj = toJsonObject(sessionJson);

			if(rootJsonObj.has(sessionId)){
				// check if key already exist.
				JSONObject sessionObj = rootJsonObj.getJSONObject(sessionId);
				// Same rule as removeAuthRequestParams with the parts swapped: the record survives
				// only while its auth part remains.
				if(sessionObj.has("authrequestparams")){
					sessionObj.remove("sessionstoprequestparams");
				}else{
					rootJsonObj.remove(sessionId);
				}
				return rootJsonObj.toString();
			}
		}catch (JSONException e){
			Log.e("SMC.OAAJsonParser", new StringBuilder(64).
					append("Failed to remove Session Stop Request Params : ").
					append(e.getMessage()).toString());
		}
		return null;
	}
	public String removeStartTime(String sessionJson,String sessionId){
		try{
			// Removes the id whatever its value holds, including a full record; an absent id gives
			// the input re-serialized, and a failure returns the input string.
			JSONObject rootJsonObj = new JSONObject(sessionJson);
			if(rootJsonObj.has(sessionId)){
				rootJsonObj.remove(sessionId);
			}
			return rootJsonObj.toString();
		}catch (Exception e){
			Log.e("SMC.OAAJsonParser", new StringBuilder(64).
					append("Failed to get start time : ").
					append(e.getMessage()).toString());
		}
		return sessionJson;
	}
}
