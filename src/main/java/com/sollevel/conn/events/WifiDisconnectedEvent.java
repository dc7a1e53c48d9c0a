/*
 * Connectivity event named WifiDisconnectedEvent. Its constructor takes the network before the
 * trigger and swaps them back when building the DisableNetworkRequest.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.DisableNetworkRequest;
import wifi.network.WiFiNetwork;

public class WifiDisconnectedEvent extends ConnectivityEvent {

	public WifiDisconnectedEvent(WiFiNetwork requestedNetwork, ConnectionTrigger trigger) {
		super("WifiDisconnectedEvent");

		mPayload = new DisableNetworkRequest(trigger, requestedNetwork);
	}
}
