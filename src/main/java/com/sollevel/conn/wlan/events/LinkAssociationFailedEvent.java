/*
 * Wifi link event signalling that associating with the given network failed.
 */
package com.sollevel.conn.wlan.events;

import wifi.network.WiFiNetwork;

public class LinkAssociationFailedEvent extends WifiLinkEvent
{

	public LinkAssociationFailedEvent(WiFiNetwork network)
	{
		super("LinkAssociationFailedEvent", network);
	}

}
