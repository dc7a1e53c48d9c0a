package com.sollevel.events;

/**
 * Event to send response to the FHIS web view
 * 
 */
public class OMFhisWebViewReqRespEvent extends OMEvent {

	public String payload;
	
	/**
	 * Carries the payload string to the FHIS web view as given.
	 */
	public OMFhisWebViewReqRespEvent(String payload){
		this.payload = payload;
	}
}
