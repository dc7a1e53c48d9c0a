/*
 * Wifi link event signalling that the given network is connected.
 */
package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

public class LinkConnectedEvent extends WifiLinkEvent
{

	public LinkConnectedEvent(WiFiNetwork network)
	{
		super("LinkConnectedEvent", network);
	}

}
