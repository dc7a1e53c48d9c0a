package com.sollevel.events;

import app.network.NetworkCollection;

/**
 * This message includes the results of when the set of available networks has finished processing.
 *
 */
public class OMNetworksProcessedEvent extends OMEvent {
	
	public final NetworkCollection networks;
	public final int count;
	
	/**
	 * count is passed separately and is not derived from the networks.
	 */
	public OMNetworksProcessedEvent(NetworkCollection networks, int count){
		this.networks = networks;
		this.count = count;
	}

}
