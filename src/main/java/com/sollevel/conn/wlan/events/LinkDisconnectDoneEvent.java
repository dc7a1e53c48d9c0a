/*
 * Wifi link event sent once a disconnect from the given network has fully completed.
 */
package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

// called when disconnect full done
public class LinkDisconnectDoneEvent extends WifiLinkEvent
{

	public LinkDisconnectDoneEvent(WiFiNetwork network)
	{
		super("LinkDisconnectDoneEvent", network);
	}

}
