package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

// Key required for encrypted network
public class WifiKeyRequiredEvent extends WifiLinkEvent
{

	/**
	 * Event name matches the class name, so handlers compare it as it stands.
	 */
	public WifiKeyRequiredEvent(WiFiNetwork network)
	{
		super("WifiKeyRequiredEvent", network);
	}

}
