/*
 * Groups a session's id, dialer id and counter with its authentication and session-stop
 * parameters, under the lowercase JSON keys Gson uses through SerializedName. Every member except
 * setTimeCreatedInMs is a plain getter or setter.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

public class SessionData implements NonObfuscateable {

	@SerializedName("sessionid")
	public String sessionId;

	@SerializedName("dialerid")
	public String dialerId;

	@SerializedName("dialercounter")
	public String dialerCounter;

	/**
	 * Serialized as a nested object under AuthRequestParams's own keys, including its password
	 * field.
	 */
	@SerializedName("authrequestparams")
	public AuthRequestParams authRequestParams;

	/**
	 * Serialized as a nested object under SessionStopRequestParams's keys.
	 */
	@SerializedName("sessionstoprequestparams")
	public SessionStopRequestParams sessionStopRequestParams;
	
	public AuthRequestParams getAuthRequestParams() {
		return authRequestParams;
	}

	public String getDialerCounter() {
		return dialerCounter;
	}

	public String getDialerId() {
		return dialerId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public SessionStopRequestParams getSessionStopRequestParams() {
		return sessionStopRequestParams;
	}

	public void setAuthRequestParams(AuthRequestParams authRequestParams) {
		this.authRequestParams = authRequestParams;
	}
	
	/**
	 * Accepts a value and does nothing with it, so Gson output has no creation time.
	 */
	public void setTimeCreatedInMs(long l)
    {
        // The creation time is not stored.
    }

	public void setDialerCounter(String dialerCounter) {
		this.dialerCounter = dialerCounter;
	}

	public void setDialerId(String dialerId) {
		this.dialerId = dialerId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSessionStopRequestParams(SessionStopRequestParams sessionStopRequestParams) {
		this.sessionStopRequestParams = sessionStopRequestParams;
	}
}
