/*
 * Connectivity event named LogoutEvent whose AuthMethodRequest payload combines the requested
 * access type with the trigger and the requested network, in the order they are given.
 */
package com.sollevel.conn.events;

import app.wlan.types.AccessType;
import app.wlan.types.ConnectionTrigger;
import net.rentarex.AuthMethodRequest;
import wifi.network.WiFiNetwork;

public class LogoutEvent extends ConnectivityEvent {

	public LogoutEvent(AccessType requestedAccessType, ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("LogoutEvent");

		mPayload = new AuthMethodRequest(requestedAccessType, trigger, requestedNetwork);
	}
}
