/*
 * Wifi link event signalling that a connection to the network began.
 */
package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

public class LinkConnectingEvent extends WifiLinkEvent
{

	public LinkConnectingEvent(WiFiNetwork network)
	{
		super("LinkConnectingEvent", network);
	}

}
