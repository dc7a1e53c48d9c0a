/*
 * Wifi link event signalling that disconnecting from the network is underway.
 */
package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

public class LinkDisconnectingEvent extends WifiLinkEvent
{

	public LinkDisconnectingEvent(WiFiNetwork network)
	{
		super("LinkDisconnectingEvent", network);
	}

}
