/*
 * Wifi link event for a network that is associated and now authenticating.
 */
package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

// Link is associated with network
public class LinkAuthenticatingEvent extends WifiLinkEvent
{

	public LinkAuthenticatingEvent(WiFiNetwork network)
	{
		super("LinkAuthenticatingEvent", network);
	}

}
