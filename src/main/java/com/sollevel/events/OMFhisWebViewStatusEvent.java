package com.sollevel.events;

/**
 * Event indicating results of webview activity such as FHIS entry
 * 
 */
public class OMFhisWebViewStatusEvent extends OMEvent {

	public int status;

	/**
	 * The status code from the web view, stored as given.
	 */
	public OMFhisWebViewStatusEvent(int status){
		this.status = status;
	}
}
