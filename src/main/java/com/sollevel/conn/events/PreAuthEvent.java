/*
 * Connectivity event named PreAuthEvent. Its ConfigRequest receives token, trigger and network,
 * the reverse of this constructor's parameter order.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.ConfigRequest;
import net.rentarex.TokenRequest;
import wifi.network.WiFiNetwork;

public class PreAuthEvent extends ConnectivityEvent {

	public PreAuthEvent(WiFiNetwork requestedNetwork, ConnectionTrigger trigger, TokenRequest token) {
		super("PreAuthEvent");

		mPayload = new ConfigRequest(token, trigger, requestedNetwork);
	}
}
