package com.sollevel.conn.events;

/**
 * Ends Themis probing when no candidate is left; it carries no payload.
 */
public class AbortThemisProbeEvent extends ConnectivityEvent {

	public AbortThemisProbeEvent() {
		super("AbortThemisProbeEvent");
	}
}
