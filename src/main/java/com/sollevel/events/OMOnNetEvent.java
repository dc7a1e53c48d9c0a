package com.sollevel.events;

/**
 * Result of an on-net check of a connection, with the place and profile it was made with.
 */
public class OMOnNetEvent extends OMEvent
{
	public boolean onNetSuccess;
	public String ssid;
	public String latitude;
	public String longitude;
	public String profileID;

	public OMOnNetEvent(boolean onNetSuccess, String ssid, String latitude, String longitude, String profileID)
	{
		this.onNetSuccess = onNetSuccess;
		this.ssid = ssid;
		this.latitude = latitude;
		this.longitude = longitude;
		this.profileID = profileID;
	}
}
