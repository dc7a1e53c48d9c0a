/*
 * Holds the values of an authentication request; SerializedName gives the lowercase JSON keys Gson
 * uses, such as "sessionid" and "authtype". getLogString builds a log line that shows the session
 * and network fields but reports username and password only as "Empty" or "Not empty".
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

import app.util.AppHelpers;

public class AuthRequestParams implements NonObfuscateable {

	@SerializedName("sessionid")
	public String sessionId;

	@SerializedName("ssid")
	public String ssid;

	@SerializedName("bssid")
	public String bssid;

	@SerializedName("authtype")
	public String authType;

	@SerializedName("localtime")
	public String localTime;

	@SerializedName("username")
	public String username;
	
	/**
	 * getLogString never prints this value; it shows only whether the password is empty.
	 */
	@SerializedName("password")
	public String password;

     public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public AuthRequestParams(String sessionId, String ssid, String bssid, String authType, String localTime, String username, String password) {
		this.sessionId = sessionId;
		this.ssid = ssid;
		this.bssid = bssid;
		this.authType = authType;
		this.localTime = localTime;
		this.username = username;
		this.password = password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * username and password must both be non-null, because isEmpty is called on each. The other
	 * fields are printed as they are, each wrapped in single quotes.
	 */
	public String getLogString() {
		String isUsernameEmptyString = this.username.isEmpty() ? "Empty" : "Not empty";
		String isPasswordEmptyString = (this.password.isEmpty()) ? "Empty" : "Not empty";
		StringBuilder builder = AppHelpers.wrapStringBuilder("AuthRequestParams{mSessionId='");
		AppHelpers.appendWithChar(builder, this.sessionId, '\'', ", mSsid='");
		AppHelpers.appendWithChar(builder, this.ssid, '\'', ", mBssid='");
		AppHelpers.appendWithChar(builder, this.bssid, '\'', ", mAuthType='");
		AppHelpers.appendWithChar(builder, this.authType, '\'', ", mLocalTime='");
		((builder.append(this.localTime)).append('\'').append(", mUsername='")).append(isUsernameEmptyString).append('\'').append(", mPassword='").append(isPasswordEmptyString).append('\'').append('}');
		return builder.toString();
	}
}
