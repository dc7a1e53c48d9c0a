package com.sollevel.events;

import wifi.network.WiFiNetwork;
import app.wlan.types.ConnectionTrigger;

/**
 * Event message to send out a network before the connection attempt starts.
 * 
 */
public class OMPreConnectEvent extends OMEvent
{

	public final WiFiNetwork network;
	public final ConnectionTrigger connectionDetails;

	/**
	 * The network and trigger details are fixed here, before the attempt starts.
	 */
	public OMPreConnectEvent(WiFiNetwork network, ConnectionTrigger details)
	{
		this.network = network;
		this.connectionDetails = details;
	}
}
