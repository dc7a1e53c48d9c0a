/*
 * Connectivity event named CancelConnectionEvent that carries the trigger and the requested
 * network in a DisableNetworkRequest payload, the same payload type the disconnect events use.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.DisableNetworkRequest;
import wifi.network.WiFiNetwork;

public class CancelConnectionEvent extends ConnectivityEvent {

	public CancelConnectionEvent(ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("CancelConnectionEvent");

		mPayload = new DisableNetworkRequest(trigger, requestedNetwork);
	}
}
