/*
 * Connectivity event named DisconnectRequestEvent whose DisableNetworkRequest payload holds the
 * trigger and then the requested network.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.DisableNetworkRequest;
import wifi.network.WiFiNetwork;

public class DisconnectRequestEvent extends ConnectivityEvent {

	public DisconnectRequestEvent(ConnectionTrigger trigger, WiFiNetwork requestedNetwork) {
		super("DisconnectRequestEvent");

		mPayload = new DisableNetworkRequest(trigger, requestedNetwork);
	}
}
