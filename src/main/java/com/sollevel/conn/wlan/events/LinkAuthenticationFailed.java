/*
 * Wifi link event signalling that authentication with the given network failed.
 */
package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

public class LinkAuthenticationFailed extends WifiLinkEvent
{

	public LinkAuthenticationFailed(WiFiNetwork network)
	{
		super("LinkAuthenticationFailed", network);
	}

}
