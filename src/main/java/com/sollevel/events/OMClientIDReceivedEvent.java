package com.sollevel.events;

/**
 * Container class for when a client ID is received
 * 
 */
public class OMClientIDReceivedEvent extends OMEvent {

	public String clientId;
	
	/**
	 * The client ID is stored as given.
	 */
	public OMClientIDReceivedEvent(String clientId){
	
		this.clientId = clientId;
	}
}
