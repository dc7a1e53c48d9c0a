/*
 * Connectivity event named WifiTransportRequestEvent whose BasicRequest payload holds just the
 * trigger and the requested network.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.BasicRequest;
import wifi.network.WiFiNetwork;

public class WifiTransportRequestEvent extends ConnectivityEvent {

	public WifiTransportRequestEvent(ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("WifiTransportRequestEvent");

		mPayload = new BasicRequest(trigger, requestedNetwork);
	}
}
