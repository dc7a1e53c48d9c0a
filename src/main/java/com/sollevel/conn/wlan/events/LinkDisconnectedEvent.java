/*
 * Wifi link event signalling that the link to the given network dropped.
 */
package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

public class LinkDisconnectedEvent extends WifiLinkEvent
{

	public LinkDisconnectedEvent(WiFiNetwork network)
	{
		super("LinkDisconnectedEvent", network);
	}

}
