/*
 * Event carrying one TransportNetwork as the final internet validation result.
 */
package com.sollevel.events;

import app.wlan.types.TransportNetwork;

public class OMInternetValidatedEvent extends OMEvent
{
	/** The validation result */
	public final TransportNetwork result;

	public OMInternetValidatedEvent(TransportNetwork result)
	{
		this.result = result;
	}
}
