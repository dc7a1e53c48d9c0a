/*
 * Connectivity event named AmIOnFailureEvent whose EnabledRequest payload holds the persistence
 * flag, the trigger and the requested network.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.EnabledRequest;
import wifi.network.WiFiNetwork;

public class AmIOnFailureEvent extends ConnectivityEvent {

	public AmIOnFailureEvent(boolean persistent, ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("AmIOnFailureEvent");

		mPayload = new EnabledRequest(persistent, trigger, requestedNetwork);
	}
}
