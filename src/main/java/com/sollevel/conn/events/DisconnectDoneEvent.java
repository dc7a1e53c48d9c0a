/*
 * Connectivity event named DisconnectDoneEvent. Unlike the other DisableNetworkRequest events, it
 * builds its payload from a PendingRequest instead of a WiFiNetwork.
 */
package com.sollevel.conn.events;

import app.connection.PendingRequest;
import app.wlan.types.ConnectionTrigger;
import net.rentarex.DisableNetworkRequest;

public class DisconnectDoneEvent extends ConnectivityEvent {

	public DisconnectDoneEvent(ConnectionTrigger trigger, PendingRequest request) {
		super("DisconnectDoneEvent");

		mPayload = new DisableNetworkRequest(trigger, request);
	}
}
