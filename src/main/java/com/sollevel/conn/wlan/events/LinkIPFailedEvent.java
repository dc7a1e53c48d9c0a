/*
 * Wifi link event signalling that getting an IP address on the network failed.
 */
package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

public class LinkIPFailedEvent extends WifiLinkEvent
{
	public LinkIPFailedEvent(WiFiNetwork network)
	{
		super("LinkIPFailedEvent", network);
	}
}
