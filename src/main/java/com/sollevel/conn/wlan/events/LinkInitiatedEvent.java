/*
 * Wifi link event signalling that a link to the network was initiated.
 */
package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

public class LinkInitiatedEvent extends WifiLinkEvent
{
	public LinkInitiatedEvent(WiFiNetwork network)
	{
		super("LinkInitiatedEvent", network);
	}
}
