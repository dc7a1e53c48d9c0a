/*
 * Holds the values reported when a session stops: session and network ids, byte counts, session
 * length, auth type, local time and username, under the JSON keys set by SerializedName.
 * getLogString prints all of these except the username, which it reports only as "Empty" or "Not
 * empty".
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

import app.util.AppHelpers;

public class SessionStopRequestParams implements NonObfuscateable {

	@SerializedName("sessionid")
	public String sessionId;

	@SerializedName("ssid")
	public String ssid;

	@SerializedName("bssid")
	public String bssid;

	/**
	 * This key keeps camel case, unlike the lowercase keys around it, so the JSON name must be
	 * matched exactly.
	 */
	@SerializedName("bytesRx")
	public long bytesRx;

	@SerializedName("bytesTx")
	public long bytesTx;

	@SerializedName("sessionlength")
	public long sessionLength;

	@SerializedName("authtype")
	public String authType;

	@SerializedName("localtime")
	public String localTime;

	@SerializedName("username")
	public String username;


	/**
	 * The sessionlength parameter fills the sessionLength field, which Gson writes as
	 * "sessionlength".
	 */
	public SessionStopRequestParams(String sessionId, String ssid, String bssid, long bytesRx, long bytesTx, long sessionlength, String authType, String localTime, String username) {
		this.sessionId = sessionId;
		this.ssid = ssid;
		this.bssid = bssid;
		this.bytesRx = bytesRx;
		this.bytesTx = bytesTx;
		this.sessionLength = sessionlength;
		this.authType = authType;
		this.localTime = localTime;
		this.username = username;
	}

	/**
	 * username must be non-null, because isEmpty is called on it. The byte counts and session
	 * length are appended without quotes, for example "mBytesRx=1024, mBytesTx=512".
	 */
	public String getLogString() {
		String isUsernameEmptyString = username.isEmpty() ? "Empty" : "Not empty";

		StringBuilder builder = AppHelpers.wrapStringBuilder("SessionStopRequestParams{mSessionId='");
		AppHelpers.appendWithChar(builder, this.sessionId, '\'', ", mSsid='");
		AppHelpers.appendWithChar(builder, this.ssid, '\'', ", mBssid='");
		AppHelpers.appendWithChar(builder, this.bssid, '\'', ", mBytesRx=");
		builder.append(this.bytesRx).append(", mBytesTx=").append(this.bytesTx).append(", mSessionlength=").append(this.sessionLength).append(", mAuthType='");
		AppHelpers.appendWithChar(builder, this.authType, '\'', ", mLocaltime='");
		((builder.append(this.localTime)).append('\'').append(", mUsername='")).append(isUsernameEmptyString).append('\'').append('}');
		return builder.toString();
	}
	
	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
