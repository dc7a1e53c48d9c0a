package com.sollevel.events;

/**
 * Event to notify the app the opt-in/out has changed.
 *
 */
public class OMAppOptOutEvent extends OMEvent {

	public boolean optedOut;
	
	/**
	 * Stored as given; true means the app is opted out.
	 */
	public OMAppOptOutEvent(boolean optedOut) {
		this.optedOut = optedOut;
	}
}
