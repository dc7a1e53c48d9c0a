package com.sollevel.events;

/**
 * Sent when a network reported online turns out to need a login (a Themis false positive).
 */
public class OMFalsePositiveEvent extends OMEvent
{
	public String ssid;
	public String bssid;

	public OMFalsePositiveEvent(String ssid, String bssid)
	{
		this.ssid = ssid;
		this.bssid = bssid;
	}
}
