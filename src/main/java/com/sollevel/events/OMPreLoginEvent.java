package com.sollevel.events;

import wifi.network.WiFiNetwork;
import app.wlan.types.ConnectionTrigger;

/**
 * Event message to send out the network before a login attempt starts.
 * 
 */

public class OMPreLoginEvent extends OMEvent
{

	public final WiFiNetwork network;
	public final ConnectionTrigger connectionDetails;

	/**
	 * The network and trigger details are fixed here, before the login starts.
	 */
	public OMPreLoginEvent(WiFiNetwork network, ConnectionTrigger connectionDetails)
	{
		this.network = network;
		this.connectionDetails = connectionDetails;
	}

}
