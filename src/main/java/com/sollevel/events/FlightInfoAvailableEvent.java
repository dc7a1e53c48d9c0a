/*
 * Event handing available InflightBase flight information to listeners; the constructor stores the
 * reference as given.
 */
package com.sollevel.events;

import inflight.united.InflightBase;

/**
 * Event carrying available flight information
 */
public class FlightInfoAvailableEvent extends OMEvent {

	public InflightBase flightInfo;
	
	public FlightInfoAvailableEvent(InflightBase flightInfo) {
		this.flightInfo = flightInfo;
	}
}
