package com.sollevel.events;

import wifi.network.WiFiNetwork;

/**
 * Event message to kick off a login to a network.
 * 
 */
public class OMLoginEvent extends OMEvent {

	/**
	 * Set by the sender after construction; there is no constructor.
	 */
	public WiFiNetwork network;
	
}
