/*
 * Connectivity event named WifiDisconnectingEvent that holds the trigger and the requested network
 * in a DisableNetworkRequest payload, like the disconnect and cancel events.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.DisableNetworkRequest;
import wifi.network.WiFiNetwork;

public class WifiDisconnectingEvent extends ConnectivityEvent {

	public WifiDisconnectingEvent(ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("WifiDisconnectingEvent");

		mPayload = new DisableNetworkRequest(trigger, requestedNetwork);
	}
}
