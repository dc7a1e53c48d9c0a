/*
 * Wifi link event raised when the key given for the network is rejected.
 */
package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

// invalid password provided
public class WifiKeyInvalidEvent extends WifiLinkEvent
{

	public WifiKeyInvalidEvent(WiFiNetwork network)
	{
		super("WifiKeyInvalidEvent", network);
	}

}
