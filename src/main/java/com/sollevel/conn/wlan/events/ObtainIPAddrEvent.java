/*
 * Wifi link event for obtaining an IP address on the given network.
 */
package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

public class ObtainIPAddrEvent extends WifiLinkEvent
{
	public ObtainIPAddrEvent(WiFiNetwork network)
	{
		super("ObtainIPAddrEvent", network);
	}
}
